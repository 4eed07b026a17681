/*
 * Draws and steers one car. It keeps a fixed-point heading in the inherited angle field, maps it
 * to one of 32 table entries and from there to a sprite frame plus an optional mirror, and places
 * the sprite on an isometric grid. The constructor must run first, since it fills frameIndex and
 * the static angleTable. setFrame jumps straight to an entry. stepAngle snaps a drifting heading
 * back to a nearby entry, then calls applyAngle, updatePosition and updateFrame in that order.
 * paint draws the sprite offset by the camera scroll.
 */
package unnamed;

import game.Camera;
import game.GameData;
import game.IsoRace;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CarView extends Vehicle {
	protected Camera owner = null;
	
	public AnimatedImage sprite;
	
	protected final int baseSpeed= FixedPoint.div(GameData.speedFactor, FixedPoint.mul(GameData.accel, GameData.drag));
	
	
	/**
	 * Fraction of one angle step the heading may drift past its entry before stepAngle moves to
	 * another entry.
	 */
	private final int speedStep = FixedPoint.fromString("0.9");
	/**
	 * Damping factor applied by adjustSpeed: a velocity of 10 becomes 8, then 6.4 on the next
	 * call.
	 */
	private int speedRate = FixedPoint.fromString("0.8");
	protected int offsetX, offsetY;
	protected int frameWidth, frameHeight, centerOffset;
	public int startX;
	protected int startY, targetX, targetY;
	private int transform = Sprite.TRANS_NONE;
	public boolean[] keyHeld = new boolean[4];
	public int[][] corners = new int[4][2];
	private int[][] laneCorners = new int[2][2];
	public int[] lanes = new int[4];
	protected int posX = 0;
	protected int posY = 0;
	public int dirX, dirY;
	public int speed, gear;
	public int lap = 0;
	public int tick = 0;
	public byte keyCode = 0;
	public boolean moving = false;
	public int keyPhase;
	public int combo = 1;
	public boolean drawing = false;
	public boolean turning = false;
	public boolean finished = false;
	
	private int [] frameIndex = new int[32];
	/**
	 * Heading of each entry, i steps of speedFactor; it is static, so every constructor refills
	 * the one table shared by all cars.
	 */
	private static int [] angleTable = new int[32];
	private int angleIndex = 0;
	
	protected boolean paused = false;
	public final void release() {
		sprite.release();
		 sprite = null;
		 }
	
	/**
	 * All values are fixed point: offsetY is a tenth of offsetX, frameHeight is carOffsetY / (1 -
	 * trackSpeedY) scaled by accel / scale, and centerOffset is their ratio; the divisor is zero
	 * when trackSpeedY equals fixed-point one.
	 */
	public final void updateLayout(int carOffsetY, int trackSpeedY) {
		offsetY 	= FixedPoint.mul(offsetX, FixedPoint.fromString("0.1"));
        frameHeight = FixedPoint.mul(FixedPoint.div(carOffsetY, FixedPoint.sub(FixedPoint.fromInt(1), trackSpeedY)), FixedPoint.div(GameData.accel, scale));
        centerOffset = FixedPoint.div(offsetY, frameHeight);
	}
	
	public CarView (Camera owner, Image[] frames) {
		super(GameData.carWidth, GameData.carHeight);
		drawing = false;
		startX = offsetX;
		targetX = offsetY;
		targetY = offsetY;
		
		sprite = new AnimatedImage(frames);
		
		this.owner = owner;
		
		int i = 0;
		int ang = 0;
		
		// frame indices run up and back down, so the second half of the turn mirrors the first
		for(i = 0; i < 16; ++i){
			// Gives frames 0..16 rising, then 15..1 falling: index 5 gets frame 5, index 16 gets
			// 16 (written when i is 15), and index 31 gets 1.
			frameIndex[i] = i;
			frameIndex[31 - i] = i + 1;
			}
		
		for(i = 0; i < angleTable.length; ++i){
			ang = FixedPoint.fromInt(i);
			angleTable[i] = FixedPoint.mul(ang, GameData.speedFactor);
		}
		
		
		dirX = 0;
		dirY = 0;
		speed = 1;
		turning = false;
		tick = 0;
		lap = 1;
		finished = false;
		keyPhase = 0;
		combo = 1;
	}

	
	public final void setFinished(boolean state) {
		 // Sets finished and paused together, so finishing also pauses and clearing one clears
		 // both.
		 finished = paused = state;
		 }
	public final void adjustSpeed(){
		velocity = FixedPoint.mul(velocity, speedRate);
	}
	

	
	/**
	 * posIdx must be 0..31, as it indexes both tables; the heading is set exactly to that entry
	 * and the sprite is mirrored below FixedPoint.threshold.
	 */
	public final void setFrame(int posIdx) {
		angleIndex = posIdx;
		angle = angleTable[angleIndex];
		
		sprite.setFrame(frameIndex[angleIndex]);
		applyAngle();
		
		if(angle < FixedPoint.threshold ){
			transform = Sprite.TRANS_MIRROR;
		}
		else
			transform = Sprite.TRANS_NONE;
	}
	
	// snaps the angle to the nearest table entry once it drifts past the step
	public final void stepAngle(){
		// Moves forward while the heading is more than 0.9 steps past the current entry: a heading
		// 1.95 steps past entry 3 passes entries 3 and 4 and stops at 5. Passing the last entry
		// wraps to 0 and ends the search.
		if(angle > FixedPoint.add(angleTable[angleIndex], FixedPoint.mul(GameData.speedFactor, speedStep))){
			while (angle > FixedPoint.add(angleTable[angleIndex], FixedPoint.mul(GameData.speedFactor, speedStep))){
				++angleIndex;
					if(angleIndex >= angleTable.length) {
										angleIndex = 0;
										break;
									}
			}
				angle = angleTable[angleIndex];
				applyAngle();
				updatePosition();
				updateFrame();
		}
		else if (angle < FixedPoint.sub(angleTable[angleIndex], FixedPoint.mul(GameData.speedFactor, speedStep)))  {
			while (angle < FixedPoint.sub(angleTable[angleIndex], FixedPoint.mul(GameData.speedFactor, speedStep))){
				--angleIndex;
				if(angleIndex <= - 1) {
									angleIndex = angleTable.length - 1;
									break;
								}
				}
				
					angle = angleTable[angleIndex];
					applyAngle();
					updatePosition();
					updateFrame();
			}
	}
	/**
	 * Mirrors at or below the threshold; any exception from setting the frame is ignored.
	 */
	private void updateFrame(){
		if(angle <= FixedPoint.threshold ){
			transform = Sprite.TRANS_MIRROR;
		}
		else
			transform = Sprite.TRANS_NONE;
		try{
		sprite.setFrame(frameIndex[angleIndex]);
		}catch(Exception e){}
	}
	
	
	public final void setPosition(int x, int y) {
		// Rows are half a tile tall and columns a full tile plus 5: with 32 by 16 tiles, cell (2,
		// 3) lands at pixel (69, 24).
		int xPix = x * Camera.tileWidth + 5;
		int yPix = y * (Camera.tileHeight / 2);

		sprite.setPosition(xPix,yPix);
		posX = x;
		posY = y;
	}
	
	/**
	 * The sequence GAME_A, GAME_B, FIRE raises combo by one and clears finished; FIRE after GAME_A
	 * alone only resets; GAME_A restarts from any phase, and other keys leave the phase unchanged.
	 */
	public final void handleKey(int key){
		if(key == Canvas.FIRE && keyPhase == 2){
			keyPhase = 0;
			++combo;
			finished = false;
		}
		else if(key == Canvas.FIRE && keyPhase == 1){
			keyPhase = 0;
		}
		else if(key == Canvas.GAME_A){
			keyPhase = 1;
		}
		else if(key == Canvas.GAME_B && keyPhase == 1){
			keyPhase = 2;
		}
	}
	
	
	public final void paint(Graphics graphics) {
		graphics.setClip(0,0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
		
		// Shifts the corner, trail and lane points by the camera scroll in place, then draws with
		// paintRaw instead of paint.
		if (drawing) {
		
	      for(int i = 0; i < corners.length ; ++i)
	      {
    	  	corners[i][0] -= Camera.scrollX;
    	  	corners[i][1] -= Camera.scrollY;
   
	      }
	      for(int i = 0; i < trail.length ; ++i)
	      {
    	  	trailPoints[i][0] -= Camera.scrollX;
    	  	trailPoints[i][1] -= Camera.scrollY;
   
	      }
	      for(int i = 0; i < laneCorners.length ; ++i)
	      {
    	  	laneCorners[i][0] -= Camera.scrollX;
    	  	laneCorners[i][1] -= Camera.scrollY;
   
	      }
			sprite.paintRaw(graphics, transform, sprite.drawX - Camera.scrollX, sprite.drawY - Camera.scrollY);
		}
		else{
			sprite.paint(graphics, transform, sprite.drawX - Camera.scrollX, sprite.drawY - Camera.scrollY);
		}
	}
	
	public final int getX()
	{
		return posX;
	}
	public final int getY()
	{
		return posY;
	}
	/**
	 * These change only the stored cell; the sprite keeps its pixel position until setPosition is
	 * called.
	 */
	public final void setX(int x){
		posX = x;
	}
	public final void setY(int y){
		posY = y;
	}
}
