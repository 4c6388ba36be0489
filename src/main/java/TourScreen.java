import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tournament ladder screen. It loads over several update calls, shows the rounds reached so far,
 * starts each TennisMatch, and keeps progress in save slots 19 to 26.
 */
public final class TourScreen {

	private byte state = SCREEN_NONE;
	
	private boolean loaded;
	private byte step;
	
	private String[] names;
	private byte count;
	
	private TennisMatch match;
	private boolean tournament;
	private boolean loadPrevious;
	/**
	 * Static, so it is shared across instances. It is 0 while the tournament runs and CHAMPION_WIN
	 * or CHAMPION_LOSE once it ends; only load step 0 sets it back to 0.
	 */
	private static byte result = 0;

	private byte difficulty;
	private byte aIndex;
	private byte bIndex;
	/**
	 * Each entry is an index into names (1 and up) of a round's opponent; -1 marks a round not yet
	 * drawn.
	 */
	private byte order[];
	private byte wins;
	private byte losses;

	private static final byte CHAMPION_WIN = 1;
	private static final byte CHAMPION_LOSE = -1;

	private static final byte SCREEN_NONE = -1;
	private static final byte SCREEN_LOADING = 0;
	private static final byte SCREEN_MATCH = 1;



	private Image loadingProgress;

	private Image background0;
	private SpriteSheet menu;

	private SpriteSheet playerSelectionSprite;
	private SaveStore recordStore;

	private Image darkBG;
	private Image lightBG;

	private int[] boxLeft;

	private int[] boxMiddle;

	private int[] boxRight;

	private String title;


	private String winText;
	private String loseText;
	private String pad;
	private String hint;
	private String[] headers;

	private Image wlBG;
	private Image grayBG;



	public TourScreen(byte diff, byte a, byte b, int winCount, int lossCount, boolean prev) {
		Font.getDefaultFont();
		tournament = false;
		difficulty = diff;
		aIndex = a;
		bIndex = b;
		wins = (byte) winCount;
		losses = (byte) lossCount;
		loadPrevious = prev;
		
		try{
			loadingProgress = Avatar.loadImage("/loadingscreen.png");
			lightBG = Avatar.loadImage("/Trans_BG.png");
		}catch(Exception e){
			System.out.println(" ERROR LOADING SPLASH IMAGE "+e);
		}
		
		step = 0;
	}

	/**
	 * Returns false only when Back (key 64) is pressed. Loading takes 12 calls; steps 4 to 11 only
	 * advance the progress bar.
	 */
	public final boolean update() {
		if(!loaded){
			TourScreen currentScreen = this;
			
			if(step == 0){
				result = 0;
			}
			else if (step==1){
				
				if(!loadPrevious){
					String[] temp = new String[CourtData.playerNames.length];
					
					for(int i=0;i<CourtData.playerNames.length;i++){
						temp[i] = CourtData.playerNames[i];
					}
					
					// Slot 0 is the player's own name chosen by aIndex, and playerNames is copied
					// from slot 1, so playerNames can hold at most 15 entries.
					currentScreen.names = new String[16];

					if(currentScreen.aIndex == 0){
						currentScreen.names[0] = "Liam Smith";
					}
					else if(currentScreen.aIndex == 1){
						currentScreen.names[0] = "Andy Rodham";
					}
					else if(currentScreen.aIndex == 2){
						currentScreen.names[0] = "Micheal Stuart";
					}
					else if(currentScreen.aIndex == 3){
						currentScreen.names[0] = "Rafael Ramos";
					}
					
					for(int j=0;j<temp.length;j++){
						currentScreen.names[j + 1] = temp[j];
					}
					
					currentScreen.order = new byte[4];
					// The +1 keeps the first opponent off index 0, the player's own slot.
					currentScreen.order[0] = (byte)(GameUtil.randomInt(currentScreen.names.length-1)+1);
					currentScreen.order[1] = -1;
					currentScreen.order[2] = -1;
					currentScreen.order[3] = -1;
					currentScreen.count = 1;
					currentScreen.tournament = false;
				}
			}
			else if (step==2){
				
				if(loadPrevious){
					currentScreen.recordStore = new SaveStore();
					currentScreen.order = new byte[4];
					
					currentScreen.recordStore.open();
					currentScreen.recordStore.load();
					
					// Slots 19-22 hold order and 23-26 hold aIndex, bIndex, wins and losses, the
					// same layout finishRound writes and resetSave clears.
					currentScreen.order[0] = SaveStore.readSlot((byte) 19);
					currentScreen.order[1] = SaveStore.readSlot((byte) 20);
					currentScreen.order[2] = SaveStore.readSlot((byte) 21);
					currentScreen.order[3] = SaveStore.readSlot((byte) 22);
					currentScreen.aIndex   = SaveStore.readSlot((byte) 23);
					currentScreen.bIndex   = SaveStore.readSlot((byte) 24);
					currentScreen.wins     = SaveStore.readSlot((byte) 25);
					currentScreen.losses   = SaveStore.readSlot((byte) 26);
					

					String[] temp = new String[CourtData.playerNames.length];
					
					for(int i=0;i<CourtData.playerNames.length;i++){
						temp[i] = CourtData.playerNames[i];
					}
					
					currentScreen.names = new String[16];

					if(currentScreen.aIndex == 0){
						currentScreen.names[0] = "Liam Smith";
					}
					else if(currentScreen.aIndex == 1){
						currentScreen.names[0] = "Andy Rodham";
					}
					else if(currentScreen.aIndex == 2){
						currentScreen.names[0] = "Micheal Stuart";
					}
					else if(currentScreen.aIndex == 3){
						currentScreen.names[0] = "Rafael Ramos";
					}
					
					for(int j=0;j<temp.length;j++){
						currentScreen.names[j + 1] = temp[j];
					}
					
					// the saved rounds run until the first empty slot
					currentScreen.count=0;
					for(int i=0;i<order.length;i++){
						if(order[i] != -1){
							currentScreen.count++;
						}
						else{
							break;
						}
					}
					
					// Only the fourth round, the last one, is played as the tournament match.
					if(currentScreen.count==4){
						currentScreen.tournament = true;
					}
					else{
						currentScreen.tournament = false;
					}
					
					currentScreen.recordStore.close();
					currentScreen.recordStore = null;
				}
			}
			else if(step == 3){
				currentScreen.menu = new SpriteSheet("/menu.png", "/menu.bin");
				currentScreen.menu.load();
				
				try{
					currentScreen.background0 = Avatar.loadImage("/splash.png");
				}catch(Exception e){
					System.out.println(" ERROR LOADING SPLASH IMAGE "+e);
				}
			}
			
			currentScreen.step++;
			
			// Step -1 tells the next update to call loadAssets; it also blocks painting until that
			// is done.
			if(currentScreen.step == 12){
				
				currentScreen.loaded = true;
				currentScreen.step = -1;
				currentScreen.state = SCREEN_LOADING;
			}
			
			return true;
		}
		switch(this.state){
		case SCREEN_LOADING:
		{
			TourScreen currentScreen = this;
			if(currentScreen.step == -1){
				currentScreen.loadAssets();
			}

			// Saves progress and releases the screen's resources before the caller leaves the
			// screen.
			if(GameCanvas.isJustPressed(64)) {
				currentScreen.finishRound();
				return false;
			}
			
			// Starting a match is allowed only while no final result is shown; after a win or loss
			// only Back works. finishRound runs first so progress is saved and images are freed
			// before the match loads.
			if((GameCanvas.isJustPressed(32) ||
					GameCanvas.isJustPressed(16)) && result == 0){
				
				currentScreen.finishRound();
				if(currentScreen.count==4){
					currentScreen.tournament = true;
				}
				else{
					currentScreen.tournament = false;
				}
				// The opponent is the last drawn round. The -1 turns a names index into a
				// CourtData.playerNames index, since names is shifted by one, e.g. order 5 gives
				// playerNames[4]. count must be at least 1 here.
				currentScreen.match = new TennisMatch(currentScreen.difficulty, currentScreen.aIndex, currentScreen.bIndex, currentScreen.wins, currentScreen.losses, currentScreen.tournament, (byte)(currentScreen.order[currentScreen.count-1]-1));
				currentScreen.state = SCREEN_MATCH;	
			}

			GameCanvas.needsRedraw = true;
			return true;
		}

		case SCREEN_MATCH:
			if (!pollMatch()){
				// Step -1 makes the next update reload the screen assets, which now reflect any
				// new result.
				state = SCREEN_LOADING;
				step = -1;
			}
			break;

		}
		return true;
	}

	/**
	 * match is null outside SCREEN_MATCH, so this only applies while a match runs.
	 */
	public final void pause() {
		if (match != null)
			match.pause();
	}

	public final void paint(Graphics graphics) {

		// Nothing is drawn while step is -1, i.e. while assets are released or not yet reloaded.
		if (GameCanvas.needsRedraw && this.step != -1) {
			GameUtil.clearScreen(graphics);
					
			if(this.state == SCREEN_LOADING){
				Graphics g = graphics;
				
				g.drawImage(background0, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// Stripes are tiled down the 160-pixel screen height, centred on x 64 of the
				// 128-pixel width.
				for (int i = 0; i < 160 / GameCanvas.stripeHeight; i++)
					g.drawImage(GameCanvas.stripeImage, 64, i
							* GameCanvas.stripeHeight, Graphics.TOP
							| Graphics.HCENTER);

				TourScreen currentScreen = this;
				
				final int RED_BAR_COLOR = 0xAA071E;
				final int BLACK_BAR_COLOR = 0x000000;

				g.setColor(BLACK_BAR_COLOR);

				// Title bar: a black band from y 2 to 18 between 2-pixel red lines at y 0 and 18.
				g.fillRect(0, 2, 128, 16);

				g.setColor(RED_BAR_COLOR);

				g.fillRect(0, 0, 128, 2);

				g.fillRect(0, 18, 128, 2);

				currentScreen.menu.drawFrame(g, 1, -50, 0);
					
			}
			if (!loaded) 
			{
				graphics.setColor(0xff, 0xff, 0xff);
				GameUtil.drawProgressBar(graphics, this.step, this.loadingProgress, this.lightBG);
				return;
			}

			switch (state){
				case SCREEN_LOADING:
				{
					Graphics g = graphics;
					TourScreen currentScreen = this;
					if(currentScreen.step != -1){
						
						GameCanvas.whiteFont.setPage(0);
						
						GameCanvas.whiteFont.drawString(g, currentScreen.title , 64, 10, Graphics.HCENTER | Graphics.VCENTER);
						
						GameCanvas.whiteFont.setPage(1);
						
						// Vertical centre of boxLeft: top plus half its height.
						final int middleY = currentScreen.boxLeft[1] + (currentScreen.boxLeft[3]>>1);
				
						if (result != 0) {
							g.setColor(0x000000);
							
							g.drawImage(currentScreen.wlBG, 64, 80, g.HCENTER | g.VCENTER);
							g.drawImage(currentScreen.grayBG, 64, 80, g.HCENTER | g.VCENTER);
							
							// triple frame around the result panel
							g.drawRect(((128 - currentScreen.wlBG.getWidth()) >> 1) -1 , 
									   ((160 - currentScreen.wlBG.getHeight()) >> 1) -1,
									   currentScreen.wlBG.getWidth()+1, currentScreen.wlBG.getHeight()+1);
							g.drawRect(((128 - currentScreen.wlBG.getWidth()) >> 1) -2 , 
									   ((160 - currentScreen.wlBG.getHeight()) >> 1) -2,
									   currentScreen.wlBG.getWidth()+3, currentScreen.wlBG.getHeight()+3);
							// drawRect covers width+1 pixels, so widths grow by 1, 3 and 5. For a
							// 100-wide panel at x 14..113 the frames span 13..114, 12..115 and
							// 11..116.
							g.drawRect(((128 - currentScreen.wlBG.getWidth()) >> 1) -3, 
									   ((160 - currentScreen.wlBG.getHeight()) >> 1)  -3,
									   currentScreen.wlBG.getWidth()+5, currentScreen.wlBG.getHeight()+5);
							
							GameUtil.fillTiled(g, currentScreen.boxLeft, currentScreen.lightBG);
							
							GameCanvas.whiteFont.setPage(0);
							
							if(result == CHAMPION_WIN){
								GameCanvas.whiteFont.drawString(g, currentScreen.winText, 
									64, 
									middleY, 
									g.HCENTER | g.VCENTER);
							}else if (result == CHAMPION_LOSE) {
								GameCanvas.whiteFont.drawString(g, currentScreen.loseText, 
										64, 
										middleY, 
										g.HCENTER | g.VCENTER);
							}
						}
						else {
							GameUtil.fillTiled(g, currentScreen.boxLeft, currentScreen.lightBG);
							GameUtil.fillTiled(g, currentScreen.boxMiddle, currentScreen.darkBG);
							GameUtil.fillTiled(g, currentScreen.boxRight, currentScreen.lightBG);
							currentScreen.playerSelectionSprite.drawFrame(g, 9, 0, 0);
							
							final int[] xOffset = new int[3];
							xOffset[0] = currentScreen.boxLeft[0] + (currentScreen.boxLeft[2] >> 1);
							xOffset[1] = currentScreen.boxMiddle[0] + (currentScreen.boxMiddle[2] >> 1);
							xOffset[2] = currentScreen.boxRight[0] + (currentScreen.boxRight[2] >> 1);
							
							// One row per round reached, 9 pixels apart. Headers go one row above
							// the first, e.g. header at box top + 4 and round 0 at top + 13.
							for(int i = 0; i < currentScreen.count; i++){
							
								int rowY = currentScreen.boxLeft[1] + 4 + (((i+1)*9));
								
								GameCanvas.whiteFont.setPage(1);
								
								if(i == 0) {
									GameCanvas.whiteFont.drawString(g, currentScreen.headers[0],
											xOffset[0], (rowY - 9), g.HCENTER | g.VCENTER);
									GameCanvas.whiteFont.drawString(g, currentScreen.headers[1],
											xOffset[1], (rowY - 9), g.HCENTER | g.VCENTER);
									GameCanvas.whiteFont.drawString(g, currentScreen.headers[2],
											xOffset[2], (rowY - 9), g.HCENTER | g.VCENTER);
								}
								
								GameCanvas.whiteFont.drawString(g, CourtData.roundNames[i],
										xOffset[0], (rowY), g.HCENTER | g.VCENTER);
								
								GameCanvas.whiteFont.setPage(0);
								
								GameCanvas.whiteFont.drawString(g, currentScreen.names[currentScreen.order[i]],
										xOffset[1], (rowY), g.HCENTER | g.VCENTER);
								
								// The third column text is shown for every round except the
								// current one.
								if(i < (currentScreen.count-1)){
									GameCanvas.whiteFont.drawString(g, currentScreen.pad, xOffset[2], (rowY), 
											g.HCENTER | g.VCENTER);
								}
							}
						}
						
						// With a result shown there is no Select key, matching the disabled start
						// keys.
						if(result != 0){
							GameCanvas.drawSoftKeys(g, "", currentScreen.hint);
							break;
						}
						GameCanvas.drawSoftKeys(g, "Select", currentScreen.hint);
					}
					break;
				}

				case SCREEN_MATCH:
				{
					Graphics g = graphics;
					TourScreen currentScreen = this;
					if(currentScreen.step != -1){
						currentScreen.match.paint(g);
					}
					break;
				}
			}
			
			Graphics g = graphics;
			switch(this.state){
				case SCREEN_LOADING:
					GameCanvas.drawSoftKeys(g, "", "Back");
					break;
			}
			GameCanvas.needsRedraw = false;
		}
	}

	/**
	 * While the tournament runs, this builds the three-column round table; after a result, it
	 * builds the win or lose panel. It ends by moving step from -1 to 0, which re-enables
	 * painting.
	 */
	private void loadAssets(){
		hint = GameUtil.readString(19);
		
		if(result == 0){
			
			pad = GameUtil.readString(65);
			title = GameUtil.readString(42);
			headers = new String[3];
			headers[0] = GameUtil.readString(62);
			headers[1] = GameUtil.readString(63);
			headers[2] = GameUtil.readString(64);
			
			try{
				
				if (darkBG == null) {
					darkBG = Avatar.loadImage("/Trans_BG_Dark.png");
				}
				if (lightBG == null) {
					lightBG = Avatar.loadImage("/Trans_BG.png");
				}
				if (this.background0 == null) {
					this.background0 = Avatar.loadImage("/splash.png");
				}
			}catch(Exception e){
				System.out.println(" ERROR LOADING TRANS IMAGE "+e);
			}
			
			playerSelectionSprite = new SpriteSheet("/playerselection_sprite.png",
					"/playerSel.bin");
			playerSelectionSprite.load();

			// frame 9 splits the header row into three columns
			final int[] leftFrameBounds = playerSelectionSprite.getFrameBox(9);

			boxLeft = new int[4];
			boxLeft[0] = playerSelectionSprite.getFrameX(9);
			boxLeft[1] = playerSelectionSprite.getFrameY(9);
			// Left box runs from frame 9's x to the middle box, right box from the middle box's
			// end to the 128-pixel edge. Example: frame x 0, middle at 40 width 48 gives left
			// width 40 and right x 88 width 40.
			boxLeft[2] = leftFrameBounds[0] - playerSelectionSprite.getFrameX(9);
			boxLeft[3] = playerSelectionSprite.getFrameHeight(9);
			
			boxMiddle = new int[4];
			boxMiddle[0] = leftFrameBounds[0];
			boxMiddle[1] = leftFrameBounds[1];
			boxMiddle[2] = leftFrameBounds[2];
			boxMiddle[3] = leftFrameBounds[3];
			
			boxRight = new int[4];
			boxRight[0] = leftFrameBounds[0] + leftFrameBounds[2];
			boxRight[1] = playerSelectionSprite.getFrameY(9);
			boxRight[2] = 128 - (leftFrameBounds[0] + leftFrameBounds[2]);
			boxRight[3] = playerSelectionSprite.getFrameHeight(9);
		}
		else{
			
			try{
				
				if(result == CHAMPION_WIN){
					lightBG = Avatar.loadImage("/BG_Grey.png");
				}
				else{
					lightBG = Avatar.loadImage("/BG_Red.png");
				}
				
				if(background0 == null){
					background0 = Avatar.loadImage("/splash.png");
				}
				
			}catch(Exception e){
				System.out.println(" ERROR LOADING TRANS IMAGE "+e);
			}
			
			boxLeft = new int[4];
			boxLeft[0] = 0;
			// Box two font lines tall centred at 120 - h/2. With h 8 the top is 108, height 16 and
			// centre 116.
			boxLeft[1] = 120 - GameCanvas.whiteFont.getHeight() - (GameCanvas.whiteFont.getHeight()>>1);
			boxLeft[2] = 128;
			boxLeft[3] = (GameCanvas.whiteFont.getHeight()<<1);
			
			winText = "Champion";
			loseText = "Tough Luck";
			
			wlBG = Avatar.loadImage("/wlBG.png");
			
			if(result == CHAMPION_WIN){
				title = GameUtil.readString(60);
				grayBG = Avatar.loadImage("/pw0.png");
			}else{
				title = GameUtil.readString(61);
				grayBG = Avatar.loadImage("/pl0.png");
			}
		}
		
		if(menu == null){
			menu = new SpriteSheet("/menu.png", "/menu.bin");
			menu.load();
		}
		
		if(step == -1){
			step++;
		}
	}
	
	/**
	 * Frees the screen's images and layout data. While the tournament is unfinished, it also
	 * writes the current progress to the save slots.
	 */
	private void finishRound() {
		step = -1;
		GameCanvas.needsRedraw = true;
		
		playerSelectionSprite = null;
		lightBG = null;
		darkBG = null;
		boxRight = null;
		boxMiddle = null;
		boxLeft = null;
		
		menu = null;
		background0 = null;
		title=null;
		
		// After a result, resetSave has already cleared the slots, and saving here would write the
		// finished run back.
		if(result == 0){
			recordStore = new SaveStore();
			
			recordStore.open();
			recordStore.load();
			
			SaveStore.writeSlot((byte) 19, order[0]);
			SaveStore.writeSlot((byte) 20, order[1]);
			SaveStore.writeSlot((byte) 21, order[2]);
			SaveStore.writeSlot((byte) 22, order[3]);
			SaveStore.writeSlot((byte) 23, aIndex);
			SaveStore.writeSlot((byte) 24, bIndex);
			SaveStore.writeSlot((byte) 25, wins);
			SaveStore.writeSlot((byte) 26, losses);

			recordStore.save();
			recordStore.close();
			recordStore = null;
		}
		
		headers = null;
		loseText = null;
		winText = null;

		pad = null;
		
		hint = null;
		GameCanvas.musicPlayer.stop();
		GameCanvas.musicPlayer.start();
		
		wlBG = null;
		grayBG = null;
	}
	
	/**
	 * Writes -1 to every tournament slot.
	 */
	private void resetSave() {
		
		recordStore = new SaveStore();
		
		byte tempSlot = -1;
		
		recordStore.open();
		recordStore.load();
		
		SaveStore.writeSlot((byte) 19, tempSlot);
		SaveStore.writeSlot((byte) 20, tempSlot);
		SaveStore.writeSlot((byte) 21, tempSlot);
		SaveStore.writeSlot((byte) 22, tempSlot);
		SaveStore.writeSlot((byte) 23, tempSlot);
		SaveStore.writeSlot((byte) 24, tempSlot);
		SaveStore.writeSlot((byte) 25, tempSlot);
		SaveStore.writeSlot((byte) 26, tempSlot);

		recordStore.save();
		recordStore.close();
		recordStore = null;
	}
	
	private boolean pollMatch() {
		// finishRound left step at -1, which hides the match in paint; 0 lets it draw.
		if(step==-1){
			TourScreen currentScreen = this;
			if(currentScreen.step == -1){
				currentScreen.step++;
			}
		}
		GameCanvas.needsRedraw = true;
		if(!match.update()){
			new Random();
			String[] tempNames = new String[names.length>>1];
			
			if(TennisMatch.matchResult == 1){
				// draw the next opponent, skipping anyone already met
				int randLocal = GameUtil.randomInt(names.length-1)+1;
				boolean duplicate = false;
				
				// Redraws until the index matches no earlier round. With at most 4 rounds taken,
				// other indices remain.
				while(true){
					
					for(int i=0;i<count;i++){
						if(order[i] == randLocal){
							duplicate = true;
							break;
						}
					}
					
					if(!duplicate){
						break;
					}
					
					randLocal = GameUtil.randomInt(names.length-1)+1;
					duplicate = false;
				}
				
				// After the fourth win count reaches 5 with no slot left to fill; 5 is what marks
				// the champion below.
				if(count < order.length){
					order[count] = (byte)(randLocal);
				}
				
				count++;
				tempNames[0] = names[0];
			}
			
			// Winning the last round or losing any round ends the tournament and wipes the save.
			if(TennisMatch.matchResult == 1 && this.count == 5){
				System.out.println("came in Tour Win");
				result = CHAMPION_WIN;
				this.resetSave();
			}
			else if(TennisMatch.matchResult == -1){
				result = CHAMPION_LOSE;
				this.resetSave();
			}
			
			match = null;
			return false;
		}
		
		return true;
	}
}
