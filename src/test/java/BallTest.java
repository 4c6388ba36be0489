import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BallTest {

	@Test
	public void aShotEndsItsFlightOnItsLandingPoint() {
		// a drop shot's flight is shorter than frameCount; three shots, as the landing point is
		// drawn at random
		for (int i = 0; i < 3; i++) {
			Ball ball = new Ball(0, 0);
			ball.posX = 93;
			ball.posY = 160;
			ball.setSpeed(3, 4);
			ball.hit(new int[] {93, 70}, true, false, false, false);
			for (int frames = ball.flightTime; frames > 0; frames--)
				ball.update();
			assertEquals(ball.landingPos[0], ball.posX);
			assertEquals(ball.landingPos[1], ball.posY);
		}
	}
}
