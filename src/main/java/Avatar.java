import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Avatar {
	SpriteSheet sprite;
	private int posX;
	private int posY;
	private boolean isOpponent;
	// Direction bits: 1 = left, 2 = right, 4 = up, 8 = down
	public int hitDirection;
	public int stance;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	public boolean attacking;
	public boolean hurt;
	public boolean crouching;
	public boolean climbing;
	public boolean landed;
	private int nextAnim;
	int animId;
	public static boolean raised;
	public int frameTick;
	
	public Avatar(int x, int y, boolean op, int character) {
		nextAnim = -1;
		frameTick = 0;
		isOpponent = op;
		attacking = false;
		hurt = false;
		setPosition(x, y);
        if(op) {
            sprite = new SpriteSheet("/t_op.png", "/t_op.bin");
        }
        else {
        	// For the player, character must be 0 to 3, or sprite stays null when init is called.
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

	/**
	 * No method that uses sprite may be called after this.
	 */
	public final void release() {
		sprite = null;
	}
	
    public final int[] getHitBox()
    {
    	// The frame box is widened by fixed margins. For the player, 4 pixels are added on each
    	// side, so frame 10,5,20,30 at position 100,50 becomes 106,51,28,38.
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
     * The arguments come in the order max, min, not min, max.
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
        hitDirection = 0;
    }
    
    public final int[] getPartBox(int part, int anim)
    {
        int[] partBox = sprite.getModuleRect(sprite.getPartModule(anim, part));
        partBox[0] += sprite.getPartX(anim, part);
        partBox[1] += sprite.getPartY(anim, part);
        return partBox;
    }
    
    public final void move(int dx, int dy) {
		posX += dx;
		
		posY += dy;
		hitDirection = 0;
	}
    
	public final int[] getPosition() {
		int foo[] = {
			posX, posY
		};
		return foo;
	}
	
	/**
	 *  Cycle Frames, update Frame tracking
	 */
    public final void update() {
		if(isOpponent) {
			if(attacking)
			{
				if(!sprite.advanceFrame(animId))
				{
					// When the attack animation ends, the position shifts so the idle pose stays
					// where the attack left the figure.
					if(animId == 15) {
						posX -= 27;
					} else if(animId == 14) {
						posX += 19;
					}
						attacking = false;
						hurt = false;
					animId = 2;
				}
			} else if(hurt) {
					if(!sprite.advanceFrame(animId))
					{
						animId = 2;
						hurt = false;
					}
			} else {
				if(!climbing)
				{
					if(animId == 7)
					{
						if(!sprite.advanceFrame(animId))
						{
							animId = 2;
							crouching = false;
						} else if(sprite.getCurrentFrame(animId) == 3)
						{
							landed = true;
						}
					} else {
						sprite.loopFrame(animId);
					}
				}
			}
		} else {
			if(attacking)
			{
			  	if(!sprite.advanceFrame(animId)) {
			  		if(animId == 20) {
						posX += 13;
					} else if(animId == 21) {
						posX -= 4;
					}
		  			attacking = false;
					hurt = false;
					animId = 2;
				}
			} else if(hurt) {
				 	// Frames advance only while frameTick is 0. A nonzero frameTick counts up past
				 	// 2 and wraps to 0 first.
				 	if(frameTick == 0) {
					  	if(!sprite.advanceFrame(animId)) {
							animId = 2;
					  		hurt = false;
					  	}
					} else {
						frameTick++;
						if (frameTick > 2) {
							frameTick = 0;
						}
					}
			} else {
	  		  	if(climbing)
	  		  	{
					sprite.advanceFrame(animId);
				} else {
					if(animId == 3) {
						if(!sprite.advanceFrame(animId)) {
							animId = 2;
							crouching = false;
						} else if(sprite.getCurrentFrame(animId) == 3) {
							landed = true;
						}
					} else {
						sprite.loopFrame(animId);
					}
				}
			}
			
		}
  		// The direction is cleared every tick, so it must be set again before the next
  		// updateAnimation.
  		hitDirection = 0;
	}
    
    public final void draw(Graphics g) {
    	sprite.drawAnimation(g, animId, posX, posY);
	}
    
    /**
     * Here maxY is the parameter, which hides the field of the same name.
     */
    public final void updateAnimation(boolean crouched, int maxY) {
		if(isOpponent)
		{
			if(crouching)
			{
				if(crouched && animId != 7)
				{
					landed = false;
					animId = 7;
					sprite.resetAnimation(animId);
				} else
				{
					if(!crouched && animId != 0)
					{
						animId = 0;
						sprite.resetAnimation(animId);
					}
				}
			} else if(attacking)
			{
				if(hitDirection == 2 && animId != 15)
				{
					animId = 15;
					sprite.resetAnimation(animId);
				} else
				{
					if(hitDirection == 1 && animId != 14)
					{
						animId = 14;
						sprite.resetAnimation(animId);
					}
				}
			} else if(hurt)
			{
				if(nextAnim != animId)
				{
					animId = nextAnim;
					sprite.resetAnimation(animId);
				}
			} else
			{
				if(climbing)
				{
					if(posX > maxY)
					{
						animId = 64;
					} else
					{
						animId = 71;
					}
				} else
				{
					nextAnim = -1;
					// Bits are checked in the order up, down, left, right, so a combined value
					// like 5 (left plus up) picks the up animation.
					if((hitDirection & 4) == 4)
					{
						nextAnim = 5;
					} else
					if((hitDirection & 8) == 8)
					{
						nextAnim = 6;
					} else
					if((hitDirection & 1) == 1)
					{
						nextAnim = 4;
					} else
					if((hitDirection & 2) == 2)
					{
						nextAnim = 3;
					} else
					if(raised)
					{
						nextAnim = 1;
					} else
					{
						nextAnim = 2;
					}
					if(animId != nextAnim && nextAnim != -1)
					{
						// Both animations are reset so either one starts from its first frame when
						// it is shown again.
						sprite.resetAnimation(animId);
						sprite.resetAnimation(nextAnim);
						animId = nextAnim;
					}
				}
			}
		} else	if(crouching)
		{
			if(crouched && animId != 3)
			{
				landed = false;
				animId = 3;
				sprite.resetAnimation(animId);
			} else
			if(!crouched)
			{
				nextAnim = -1;
				if((hitDirection & 1) == 1)
				{
					nextAnim = 9;
				} else
				if((hitDirection & 2) == 2)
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
		} else if(attacking)
		{
			if(hitDirection == 2 && animId != 20)
			{
					animId = 20;
					sprite.resetAnimation(animId);
			} else
			if(hitDirection == 1 && animId != 21)
			{
				animId = 21;
				sprite.resetAnimation(animId);
			}
		} else if(hurt)
		{
			if(nextAnim != animId)
			{
				animId = nextAnim;
				sprite.resetAnimation(animId);
			}
		} else if(climbing)
		{
			if(stance == 1 && animId != 10)
			{
				animId = 10;
				sprite.resetAnimation(animId);
			} else
			{
				if(stance == 2 && animId != 15)
				{
					animId = 15;
					sprite.resetAnimation(animId);
				}
			}
		} else {
			nextAnim = -1;
			if((hitDirection & 4) == 4)
			{
				nextAnim = 4;
			} else if((hitDirection & 8) == 8)
			{
				nextAnim = 5;
			} else if((hitDirection & 1) == 1)
			{
				nextAnim = 7;
			} else if((hitDirection & 2) == 2)
			{
				nextAnim = 6;
			} else if(raised)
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

    public final void setNextAnim(int nextAnim)
	{
		hitDirection = 0;
		this.nextAnim = nextAnim;
		hurt = true;
	}

	/**
	 * Both flags are set, and the attacking branch is checked first in update and updateAnimation.
	 */
	public final void triggerHit(int hitDirection)
	{
		attacking = true;
		hurt = true;
		this.hitDirection = hitDirection;
	}

	public final void applyKnockback(int hitDirection, int moveDirection)
	{
		if(attacking)
		{
			return;
		}
		this.hitDirection = hitDirection;
		int dx = 0;
		int dy = 0;
		// Distance is moveDirection/2 + 2, so a moveDirection of 6 gives 5. Crouching halves that
		// to 2.
		dx = (moveDirection >> 1) + 2;
		if(crouching)
		{
			dx >>= 1;
		}
		// For 0 or any combined direction, the distance loses half of itself, rounded down: 5
		// becomes 3.
		if(this.hitDirection != 1 && this.hitDirection != 2 && this.hitDirection != 4 && this.hitDirection != 8)
		{
			dx -= dx >> 1;
		}
		if((hitDirection & 1) == 1)
		{
			posX -= dx;
			if(posX < minX)
			{
				posX = minX;
			}
		}
		if((hitDirection & 2) == 2)
		{
			posX += dx;
			if(posX > maxX)
			{
				posX = maxX;
			}
		}
		if((hitDirection & 4) == 4)
		{
			posY -= dx;
			if(posY < minY)
			{
				posY = minY;
			}
		}
		if((hitDirection & 8) == 8)
		{
			posY += dx;
			if(posY > maxY)
			{
				posY = maxY;
			}
		}
	}

	public final void moveTowards(int x, int y, int speedModifier)
	{
		// Movement is ignored for the whole attack animation.
		if(attacking)
		{
			return;
		}
		int moveDirection = 0;
		int speed = 2;
		// Base speed is 2, or 6 while raised, before speedModifier is added.
		if(raised)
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
		// The step shrinks to the shorter remaining distance and is then used on both axes. With
		// speed 6, 10 pixels left in x and 3 in y, both axes move 3.
		if(Math.abs(posX - x) < speed && Math.abs(posX - x) != 0)
		{
			speed = Math.abs(posX - x);
		}
		if(Math.abs(posY - y) < speed && Math.abs(posY - y) != 0)
		{
			speed = Math.abs(posY - y);
		}
		hitDirection = moveDirection;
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

	public Avatar(){

	}
	

	/**
	 * Returns null if the image cannot be created.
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
