/*
 * Avatar keeps one on-court figure, player or opponent: its position, movement bounds, action
 * flags and the SpriteSheet animation shown for it. Movement calls (walk, moveTowards, startLunge)
 * set the direction bits, and the action starters set the swinging, lunging and serving flags.
 * updateAnimation then turns flags and direction into an animation id, and update advances frames,
 * clears flags when an action's animation ends and zeroes direction. Because update, move and
 * setPosition all clear direction, updateAnimation must run after a movement call and before
 * update for a walking or lunging pose to be chosen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Avatar {
	SpriteSheet sprite;
	private int posX;
	private int posY;
	/**
	 * Selects the sprite files, the animation id set, the lunge offsets and the hit box padding.
	 */
	private boolean isOpponent;
	// Direction bits: 1 = left, 2 = right, 4 = up, 8 = down
	public int direction;
	/**
	 * Read only by a player that is ready: 1 selects animation 10 and 2 selects 15.
	 */
	public int ballSide;
	/**
	 * walk and moveTowards clamp to these four bounds; move and setPosition do not.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	public boolean lunging;
	public boolean swinging;
	public boolean serving;
	public boolean ready;
	public boolean serveContact;
	/**
	 * Animation queued by startSwing and taken by the swinging branch of updateAnimation; walking
	 * and serve selection also use it as scratch, with -1 meaning none chosen.
	 */
	private int nextAnim;
	int animId;
	/**
	 * Static, so one value is shared by every Avatar: it makes animation 1 the idle pose and adds
	 * 4 to moveTowards speed.
	 */
	public static boolean betweenPoints;
	public int swingDelay;
	
	/**
	 * character 0 to 3 picks the player data file; an opponent ignores character. Both start in
	 * animation 2.
	 */
	public Avatar(int x, int y, boolean op, int character) {
		nextAnim = -1;
		swingDelay = 0;
		isOpponent = op;
		lunging = false;
		swinging = false;
		setPosition(x, y);
        if(op) {
            sprite = new SpriteSheet("/t_op.png", "/t_op.bin");
        }
        else {
        	if (character == 0) {
                sprite = new SpriteSheet("/t_pl.png", "/pl_RB.bin");
        	} else if (character == 1) {
                sprite = new SpriteSheet("/t_pl.png", "/pl_Cap.bin");
        	} else if (character == 2) {
                sprite = new SpriteSheet("/t_pl.png", "/pl_Hair.bin");
        	} else if (character == 3) {
                sprite = new SpriteSheet("/t_pl.png", "/pl_WB.bin");
        	}
        }
		animId = 2;
		sprite.load();
		sprite.resetAnimation(animId);
	}

	public final void release() {
		sprite = null;
	}
	
    /**
     * Offsets the current frame's bounds [x, y, w, h] by the position, then pads them: frame
     * (0,0,10,20) at position (50,40) gives (46,36,18,28) for a player, or (44,37,19,30) for an
     * opponent.
     */
    public final int[] getHitBox()
    {
    	int[] hitBox = sprite.getFrameBounds(animId);
		hitBox[0] += posX;
		hitBox[1] += posY;
		if (isOpponent) {
			hitBox[0] -= 6;
			hitBox[1] -= 3;
			hitBox[2] += 9;
			hitBox[3] += 10;
		} else {
			hitBox[0] -= 4;
			hitBox[1] -= 4;
			hitBox[2] += 8;
			hitBox[3] += 8;
		}
    	return hitBox;
    }

    /**
     * Maximums come before minimums in the parameter list.
     */
    public final void setBounds(int maxX, int minX, int maxY, int minY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public final void setPosition(int x, int y) {
    	posX = x;
        posY = y;
        direction = 0;
    }
    
    /**
     * The module rectangle of one part, shifted by that part's offset within animation anim.
     */
    public final int[] getPartBox(int part, int anim)
    {
        int[] partBox = sprite.getModuleRect(sprite.getPartModule(anim, part));
        partBox[0] += sprite.getPartX(anim, part);
        partBox[1] += sprite.getPartY(anim, part);
        return partBox;
    }
    
    /**
     * Unlike walk, this ignores lunging and the bounds.
     */
    public final void move(int dx, int dy) {
		posX += dx;
		
		posY += dy;
		direction = 0;
	}
    
	public final int[] getPosition() {
		return new int[] {
			posX, posY
		};
	}
	
	/**
	 *  Cycle Frames, update Frame tracking
	 */
    public final void update() {
		if(isOpponent) {
			if(lunging)
			{
				if(!sprite.advanceFrame(animId))
				{
					// When the lunge animation ends, the position shifts so the idle pose stays
					// where the lunge left the figure.
					if(animId == 15) {
						posX -= 27;
					} else if(animId == 14) {
						posX += 19;
					}
						lunging = false;
						swinging = false;
					animId = 2;
				}
			} else if(swinging) {
					if(!sprite.advanceFrame(animId))
					{
						animId = 2;
						swinging = false;
					}
			} else {
				// Serve animation 7 sets serveContact on frame 3 and, when it ends, clears serving
				// and returns to idle 2. A ready opponent's frames do not advance.
				if(!ready)
				{
					if(animId == 7)
					{
						if(!sprite.advanceFrame(animId))
						{
							animId = 2;
							serving = false;
						} else if(sprite.getCurrentFrame(animId) == 3)
						{
							serveContact = true;
						}
					} else {
						sprite.loopFrame(animId);
					}
				}
			}
		} else {
			if(lunging)
			{
			  	if(!sprite.advanceFrame(animId)) {
			  		// Player lunge ends shift the figure: animation 20 adds 13 to x, and 21
			  		// subtracts 4.
			  		if(animId == 20) {
						posX += 13;
					} else if(animId == 21) {
						posX -= 4;
					}
		  			lunging = false;
					swinging = false;
					animId = 2;
				}
			} else if(swinging) {
				 	// Frames advance only while swingDelay is 0. A nonzero swingDelay counts up past
				 	// 2 and wraps to 0 first.
				 	if(swingDelay == 0) {
					  	if(!sprite.advanceFrame(animId)) {
							animId = 2;
					  		swinging = false;
					  	}
					} else {
						swingDelay++;
						if (swingDelay > 2) {
							swingDelay = 0;
						}
					}
			} else {
	  		  	if(ready)
	  		  	{
					// The end-of-animation result is ignored here, so reaching the last frame
					// changes no state.
					sprite.advanceFrame(animId);
				} else {
					if(animId == 3) {
						if(!sprite.advanceFrame(animId)) {
							animId = 2;
							serving = false;
						} else if(sprite.getCurrentFrame(animId) == 3) {
							serveContact = true;
						}
					} else {
						sprite.loopFrame(animId);
					}
				}
			}
			
		}
  		direction = 0;
	}
    
    public final void draw(Graphics g) {
    	sprite.drawAnimation(g, animId, posX, posY);
	}
    
    /**
     * Picks animId from the flags, checked in the order serving, lunging, swinging, ready,
     * walking. ballX matters only for a ready opponent: posX > ballX chooses 64, otherwise 71,
     * without resetting that animation.
     */
    public final void updateAnimation(boolean serveStarted, int ballX) {
		if(isOpponent)
		{
			if(serving)
			{
				if(serveStarted && animId != 7)
				{
					serveContact = false;
					animId = 7;
					sprite.resetAnimation(animId);
				} else
				{
					if(!serveStarted && animId != 0)
					{
						animId = 0;
						sprite.resetAnimation(animId);
					}
				}
			} else if(lunging)
			{
				// Compared with ==, so only a pure direction of 2 or 1 selects a lunge; other bit
				// combinations keep the current animation.
				if(direction == 2 && animId != 15)
				{
					animId = 15;
					sprite.resetAnimation(animId);
				} else
				{
					if(direction == 1 && animId != 14)
					{
						animId = 14;
						sprite.resetAnimation(animId);
					}
				}
			} else if(swinging)
			{
				if(nextAnim != animId)
				{
					animId = nextAnim;
					sprite.resetAnimation(animId);
				}
			} else
			{
				if(ready)
				{
					if(posX > ballX)
					{
						animId = 64;
					} else
					{
						animId = 71;
					}
				} else
				{
					// Bits are tested in the order up, down, left, right, so direction 5 (left and
					// up) gives the up animation 5.
					nextAnim = -1;
					if((direction & 4) == 4)
					{
						nextAnim = 5;
					} else
					if((direction & 8) == 8)
					{
						nextAnim = 6;
					} else
					if((direction & 1) == 1)
					{
						nextAnim = 4;
					} else
					if((direction & 2) == 2)
					{
						nextAnim = 3;
					} else
					if(betweenPoints)
					{
						nextAnim = 1;
					} else
					{
						nextAnim = 2;
					}
					if(animId != nextAnim && nextAnim != -1)
					{
						// Both the old and the new animation are reset, so either starts from its
						// first frame when shown again.
						sprite.resetAnimation(animId);
						sprite.resetAnimation(nextAnim);
						animId = nextAnim;
					}
				}
			}
		} else	if(serving)
		{
			if(serveStarted && animId != 3)
			{
				serveContact = false;
				animId = 3;
				sprite.resetAnimation(animId);
			} else
			if(!serveStarted)
			{
				// Before the serve starts, the player can shuffle sideways: left shows 9, right 8,
				// otherwise 0.
				nextAnim = -1;
				if((direction & 1) == 1)
				{
					nextAnim = 9;
				} else
				if((direction & 2) == 2)
				{
					nextAnim = 8;
				} else
				{
					nextAnim = 0;
				}
				if(animId != nextAnim && nextAnim != -1)
				{
					sprite.resetAnimation(animId);
					sprite.resetAnimation(nextAnim);
					animId = nextAnim;
				}
			}
		} else if(lunging)
		{
			if(direction == 2 && animId != 20)
			{
					animId = 20;
					sprite.resetAnimation(animId);
			} else
			if(direction == 1 && animId != 21)
			{
				animId = 21;
				sprite.resetAnimation(animId);
			}
		} else if(swinging)
		{
			if(nextAnim != animId)
			{
				animId = nextAnim;
				sprite.resetAnimation(animId);
			}
		} else if(ready)
		{
			// Other ballSide values leave the current animation in place.
			if(ballSide == 1 && animId != 10)
			{
				animId = 10;
				sprite.resetAnimation(animId);
			} else
			{
				if(ballSide == 2 && animId != 15)
				{
					animId = 15;
					sprite.resetAnimation(animId);
				}
			}
		} else {
			// Player walking ids are up 4, down 5, left 7, right 6, using the same priority as the
			// opponent.
			nextAnim = -1;
			if((direction & 4) == 4)
			{
				nextAnim = 4;
			} else if((direction & 8) == 8)
			{
				nextAnim = 5;
			} else if((direction & 1) == 1)
			{
				nextAnim = 7;
			} else if((direction & 2) == 2)
			{
				nextAnim = 6;
			} else if(betweenPoints)
			{
				nextAnim = 1;
			} else
			{
				nextAnim = 2;
			}
			if(animId != nextAnim && nextAnim != -1)
			{
				sprite.resetAnimation(animId);
				sprite.resetAnimation(nextAnim);
				animId = nextAnim;
			}
		}
	}

    /**
     * Takes effect at the next updateAnimation, which switches to nextAnim.
     */
    public final void startSwing(int nextAnim)
	{
		direction = 0;
		this.nextAnim = nextAnim;
		swinging = true;
	}

	/**
	 * Both flags are set, and the lunging branch is checked first in update and updateAnimation.
	 */
	public final void startLunge(int direction)
	{
		lunging = true;
		swinging = true;
		this.direction = direction;
	}

	public final void walk(int direction, int speed)
	{
		if(lunging)
		{
			return;
		}
		this.direction = direction;
		int dx = 0;
		// Distance is speed/2 + 2, so a speed of 6 gives 5. Serving halves that
		// to 2.
		dx = (speed >> 1) + 2;
		if(serving)
		{
			dx >>= 1;
		}
		// Any direction but one single bit loses half its step, rounded down: a diagonal with dx 5
		// moves 5 - 2 = 3 on each axis.
		if(this.direction != 1 && this.direction != 2 && this.direction != 4 && this.direction != 8)
		{
			dx -= dx >> 1;
		}
		if((direction & 1) == 1)
		{
			posX -= dx;
			if(posX < minX)
			{
				posX = minX;
			}
		}
		if((direction & 2) == 2)
		{
			posX += dx;
			if(posX > maxX)
			{
				posX = maxX;
			}
		}
		if((direction & 4) == 4)
		{
			posY -= dx;
			if(posY < minY)
			{
				posY = minY;
			}
		}
		if((direction & 8) == 8)
		{
			posY += dx;
			if(posY > maxY)
			{
				posY = maxY;
			}
		}
	}

	/**
	 * Moves one step toward (x, y) on both axes, clamped to the bounds, and records the direction
	 * bits for updateAnimation.
	 */
	public final void moveTowards(int x, int y, int speedModifier)
	{
		// Movement is ignored for the whole lunge animation.
		if(lunging)
		{
			return;
		}
		int moveDirection = 0;
		int speed = 2;
		// Base speed is 2, or 6 between points, before speedModifier is added.
		if(betweenPoints)
		{
			speed += 4;
		}
		speed += speedModifier;
		if(posX < x)
		{
			moveDirection = 2;
		} else
		if(posX > x)
		{
			moveDirection = 1;
		}
		if(posY < y)
		{
			moveDirection |= 8;
		} else
		if(posY > y)
		{
			moveDirection |= 4;
		}
		// The step shrinks to the smaller nonzero remaining distance and is applied to both axes:
		// with speed 6, 10 left on x and 3 on y, both axes move 3 and y lands on target.
		if(Math.abs(posX - x) < speed && Math.abs(posX - x) != 0)
		{
			speed = Math.abs(posX - x);
		}
		if(Math.abs(posY - y) < speed && Math.abs(posY - y) != 0)
		{
			speed = Math.abs(posY - y);
		}
		direction = moveDirection;
		if(moveDirection != 0)
		{
			if((moveDirection & 1) == 1)
			{
				posX -= speed;
				if(posX < minX)
				{
					posX = minX;
				}
			}
			if((moveDirection & 2) == 2)
			{
				posX += speed;
				if(posX > maxX)
				{
					posX = maxX;
				}
			}
			if((moveDirection & 4) == 4)
			{
				posY -= speed;
				if(posY < minY)
				{
					posY = minY;
				}
			}
			if((moveDirection & 8) == 8)
			{
				posY += speed;
				if(posY > maxY)
				{
					posY = maxY;
				}
			}
		}
	}

	/**
	 * Leaves sprite null.
	 */
	public Avatar(){

	}
	

	/**
	 * On failure it prints the name and returns null.
	 */
	public static Image loadImage(String imageName){
	    Image tryImg = null;
	    try{
	    	tryImg = Image.createImage(imageName);
	    }catch (Exception ex){
	       System.out.println("Exception while creating Image..."+imageName);
	    }
	    return tryImg;
     }
}
