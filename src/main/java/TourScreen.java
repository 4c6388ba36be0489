/*
 * Runs a tournament of up to four rounds. It shows a progress-bar loading sequence, then a bracket
 * screen listing each reached round, its opponent and the rounds won, and plays a TennisMatch per
 * round. Progress lives in SaveStore slots 19-26 so a tour can be resumed. update advances loading
 * one step per call, then moves between SCREEN_LOADING (bracket or result panel) and SCREEN_MATCH.
 * pollMatch picks the next unmet opponent after a win and sets the shared result on a title or a
 * loss. finishRound frees the screen's images and saves progress, and step -1 tells update to
 * reload assets and paint to draw nothing.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TourScreen {

	/**
	 * Stays SCREEN_NONE until loading reaches step 12, then becomes SCREEN_LOADING.
	 */
	private byte state = SCREEN_NONE;
	
	private boolean loaded;
	/**
	 * During loading it counts 0-11 and feeds the progress bar. Afterwards -1 means assets must be
	 * reloaded, and 0 means they are ready to paint.
	 */
	private byte step;
	
	private String[] names;
	/**
	 * Number of rounds reached; order[count-1] is the opponent of the round now in play.
	 */
	private byte count;
	
	private TennisMatch match;
	private boolean finalRound;
	private boolean loadPrevious;
	/**
	 * Static, so every instance shares it. Loading step 0 sets it back to 0 for a new tour; 0
	 * means the tour is still running.
	 */
	private static byte result = 0;

	private byte gameMode;
	private byte playerIndex;
	private byte difficulty;
	/**
	 * Index into names of each round's opponent; -1 marks a round not yet reached.
	 */
	private byte order[];
	private byte setsPerMatch;
	private byte gamesPerSet;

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
	private String wonLabel;
	private String backLabel;
	private String[] headers;

	private Image wlBG;
	private Image resultImage;



	public TourScreen(byte mode, byte player, byte level, int sets, int games, boolean prev) {
		Font.getDefaultFont();
		finalRound = false;
		gameMode = mode;
		playerIndex = player;
		difficulty = level;
		setsPerMatch = (byte) sets;
		gamesPerSet = (byte) games;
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
	 * Returns false only when the 64 key leaves the bracket screen; every other path returns true.
	 */
	public final boolean update() {
		if(!loaded){
			
			if(step == 0){
				result = 0;
			}
			else if (step==1){
				
				if(!loadPrevious){
					// Step 1 starts a fresh tour unless a saved one is to be resumed.
					String[] temp = new String[CourtData.playerNames.length];
					
					for(int i=0;i<CourtData.playerNames.length;i++){
						temp[i] = CourtData.playerNames[i];
					}
					
					// Slot 0 is the player's own name chosen by playerIndex, and playerNames is copied
					// from slot 1, so playerNames can hold at most 15 entries.
					this.names = new String[16];

					if(this.playerIndex == 0){
						this.names[0] = "Liam Smith";
					}
					else if(this.playerIndex == 1){
						this.names[0] = "Andy Rodham";
					}
					else if(this.playerIndex == 2){
						this.names[0] = "Micheal Stuart";
					}
					else if(this.playerIndex == 3){
						this.names[0] = "Rafael Ramos";
					}
					
					for(int j=0;j<temp.length;j++){
						this.names[j + 1] = temp[j];
					}
					
					this.order = new byte[4];
					// The +1 keeps index 0, the player's own name, out of the draw, given that
					// randomInt returns no negative value.
					this.order[0] = (byte)(GameUtil.randomInt(this.names.length-1)+1);
					this.order[1] = -1;
					this.order[2] = -1;
					this.order[3] = -1;
					// One round reached and no final yet.
					this.count = 1;
					this.finalRound = false;
				}
			}
			else if (step==2){
				
				// Step 2 replaces the settings passed to the constructor with the saved ones.
				if(loadPrevious){
					this.recordStore = new SaveStore();
					this.order = new byte[4];
					
					this.recordStore.open();
					this.recordStore.load();
					
					// Slots 19-22 hold order and 23-26 hold playerIndex, difficulty, setsPerMatch and
					// gamesPerSet, the same layout finishRound writes and resetSave clears.
					this.order[0] = SaveStore.readSlot((byte) 19);
					this.order[1] = SaveStore.readSlot((byte) 20);
					this.order[2] = SaveStore.readSlot((byte) 21);
					this.order[3] = SaveStore.readSlot((byte) 22);
					this.playerIndex   = SaveStore.readSlot((byte) 23);
					this.difficulty   = SaveStore.readSlot((byte) 24);
					this.setsPerMatch     = SaveStore.readSlot((byte) 25);
					this.gamesPerSet   = SaveStore.readSlot((byte) 26);
					

					String[] temp = new String[CourtData.playerNames.length];
					
					for(int i=0;i<CourtData.playerNames.length;i++){
						temp[i] = CourtData.playerNames[i];
					}
					
					this.names = new String[16];

					if(this.playerIndex == 0){
						this.names[0] = "Liam Smith";
					}
					else if(this.playerIndex == 1){
						this.names[0] = "Andy Rodham";
					}
					else if(this.playerIndex == 2){
						this.names[0] = "Micheal Stuart";
					}
					else if(this.playerIndex == 3){
						this.names[0] = "Rafael Ramos";
					}
					
					for(int j=0;j<temp.length;j++){
						this.names[j + 1] = temp[j];
					}
					
					// the saved rounds run until the first empty slot
					this.count=0;
					for(int i=0;i<order.length;i++){
						if(order[i] != -1){
							this.count++;
						}
						else{
							break;
						}
					}
					
					// Only the fourth round, the last one, is played as the final (champion) match.
					if(this.count==4){
						this.finalRound = true;
					}
					else{
						this.finalRound = false;
					}
					
					this.recordStore.close();
					this.recordStore = null;
				}
			}
			else if(step == 3){
				// Step 3 loads the menu sprites and splash. Steps 4-11 do nothing except advance
				// the progress bar.
				this.menu = new SpriteSheet("/menu.png", "/menu.bin");
				this.menu.load();
				
				try{
					this.background0 = Avatar.loadImage("/splash.png");
				}catch(Exception e){
					System.out.println(" ERROR LOADING SPLASH IMAGE "+e);
				}
			}
			
			this.step++;
			
			// Setting step to -1 makes the first SCREEN_LOADING update call loadAssets.
			if(this.step == 12){
				
				this.loaded = true;
				this.step = -1;
				this.state = SCREEN_LOADING;
			}
			
			return true;
		}
		switch(this.state){
		case SCREEN_LOADING:
		{
			if(this.step == -1){
				// loadAssets sets step to 0, so it runs only once each time the bracket screen is
				// entered.
				this.loadAssets();
			}

			// finishRound saves progress and frees the screen's images before update returns
			// false.
			if(GameCanvas.isJustPressed(64)) {
				this.finishRound();
				return false;
			}
			
			// A match can start only while no result is set. finishRound runs first to save the
			// bracket and free its images before the match loads.
			if((GameCanvas.isJustPressed(32) ||
					GameCanvas.isJustPressed(16)) && result == 0){
				
				this.finishRound();
				if(this.count==4){
					this.finalRound = true;
				}
				else{
					this.finalRound = false;
				}
				// The opponent index is order[count-1] - 1, because names holds
				// CourtData.playerNames shifted up by one.
				this.match = new TennisMatch(this.gameMode, this.playerIndex, this.difficulty, this.setsPerMatch, this.gamesPerSet, this.finalRound, (byte)(this.order[this.count-1]-1));
				this.state = SCREEN_MATCH;	
			}

			GameCanvas.needsRedraw = true;
			return true;
		}

		case SCREEN_MATCH:
			// A false return means the match has ended. step -1 makes update rebuild the bracket
			// or result assets that finishRound freed.
			if (!pollMatch()){
				state = SCREEN_LOADING;
				step = -1;
			}
			break;

		}
		return true;
	}

	public final void pause() {
		if (match != null)
			match.pause();
	}

	public final void paint(Graphics graphics) {

		// Painting is skipped while step is -1, that is, until loadAssets has run.
		if (GameCanvas.needsRedraw && this.step != -1) {
			GameUtil.clearScreen(graphics);
					
			if(this.state == SCREEN_LOADING){
				
				graphics.drawImage(background0, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// Stripe images are tiled down a 160-pixel height, centred at x = 64.
				for (int i = 0; i < 160 / GameCanvas.stripeHeight; i++)
					graphics.drawImage(GameCanvas.stripeImage, 64, i
							* GameCanvas.stripeHeight, Graphics.TOP
							| Graphics.HCENTER);

				
				// Title bar: a 16-pixel black band between two 2-pixel red bands across the top 20
				// rows.
				final int RED_BAR_COLOR = 0xAA071E;
				final int BLACK_BAR_COLOR = 0x000000;

				graphics.setColor(BLACK_BAR_COLOR);

				graphics.fillRect(0, 2, 128, 16);

				graphics.setColor(RED_BAR_COLOR);

				graphics.fillRect(0, 0, 128, 2);

				graphics.fillRect(0, 18, 128, 2);

				this.menu.drawFrame(graphics, 1, -50, 0);
					
			}
			if (!loaded) 
			{
				graphics.setColor(0xff, 0xff, 0xff);
				// Before loading finishes, only the background and a progress bar driven by step
				// are drawn.
				GameUtil.drawProgressBar(graphics, this.step, this.loadingProgress, this.lightBG);
				return;
			}

			switch (state){
				case SCREEN_LOADING:
				{
					if(this.step != -1){
						
						GameCanvas.whiteFont.setPage(0);
						
						GameCanvas.whiteFont.drawString(graphics, this.title , 64, 10, Graphics.HCENTER | Graphics.VCENTER);
						
						GameCanvas.whiteFont.setPage(1);
						
						// Vertical centre of boxLeft. In result mode this is the text strip set in
						// loadAssets.
						final int middleY = this.boxLeft[1] + (this.boxLeft[3]>>1);
				
						if (result != 0) {
							// The panel and images are centred at 64,80, the centre of the 128×160
							// area. The three rectangles use the same centre via (128-w)>>1 and
							// (160-h)>>1, growing by one pixel on each side.
							graphics.setColor(0x000000);
							
							graphics.drawImage(this.wlBG, 64, 80, graphics.HCENTER | graphics.VCENTER);
							graphics.drawImage(this.resultImage, 64, 80, graphics.HCENTER | graphics.VCENTER);
							
							// triple frame around the result panel
							graphics.drawRect(((128 - this.wlBG.getWidth()) >> 1) -1 , 
									   ((160 - this.wlBG.getHeight()) >> 1) -1,
									   this.wlBG.getWidth()+1, this.wlBG.getHeight()+1);
							graphics.drawRect(((128 - this.wlBG.getWidth()) >> 1) -2 , 
									   ((160 - this.wlBG.getHeight()) >> 1) -2,
									   this.wlBG.getWidth()+3, this.wlBG.getHeight()+3);
							graphics.drawRect(((128 - this.wlBG.getWidth()) >> 1) -3, 
									   ((160 - this.wlBG.getHeight()) >> 1)  -3,
									   this.wlBG.getWidth()+5, this.wlBG.getHeight()+5);
							
							GameUtil.fillTiled(graphics, this.boxLeft, this.lightBG);
							
							GameCanvas.whiteFont.setPage(0);
							
							if(result == CHAMPION_WIN){
								GameCanvas.whiteFont.drawString(graphics, this.winText, 
									64, 
									middleY, 
									graphics.HCENTER | graphics.VCENTER);
							}else if (result == CHAMPION_LOSE) {
								GameCanvas.whiteFont.drawString(graphics, this.loseText, 
										64, 
										middleY, 
										graphics.HCENTER | graphics.VCENTER);
							}
						}
						else {
							GameUtil.fillTiled(graphics, this.boxLeft, this.lightBG);
							GameUtil.fillTiled(graphics, this.boxMiddle, this.darkBG);
							GameUtil.fillTiled(graphics, this.boxRight, this.lightBG);
							this.playerSelectionSprite.drawFrame(graphics, 9, 0, 0);
							
							final int[] xOffset = new int[3];
							xOffset[0] = this.boxLeft[0] + (this.boxLeft[2] >> 1);
							xOffset[1] = this.boxMiddle[0] + (this.boxMiddle[2] >> 1);
							xOffset[2] = this.boxRight[0] + (this.boxRight[2] >> 1);
							
							// One row per reached round, 9 pixels apart. The first row sits 13
							// below the box top, and the headers are drawn one row higher on the
							// first pass: top+4.
							for(int i = 0; i < this.count; i++){
							
								int rowY = this.boxLeft[1] + 4 + (((i+1)*9));
								
								GameCanvas.whiteFont.setPage(1);
								
								if(i == 0) {
									GameCanvas.whiteFont.drawString(graphics, this.headers[0],
											xOffset[0], (rowY - 9), graphics.HCENTER | graphics.VCENTER);
									GameCanvas.whiteFont.drawString(graphics, this.headers[1],
											xOffset[1], (rowY - 9), graphics.HCENTER | graphics.VCENTER);
									GameCanvas.whiteFont.drawString(graphics, this.headers[2],
											xOffset[2], (rowY - 9), graphics.HCENTER | graphics.VCENTER);
								}
								
								GameCanvas.whiteFont.drawString(graphics, CourtData.roundNames[i],
										xOffset[0], (rowY), graphics.HCENTER | graphics.VCENTER);
								
								GameCanvas.whiteFont.setPage(0);
								
								GameCanvas.whiteFont.drawString(graphics, this.names[this.order[i]],
										xOffset[1], (rowY), graphics.HCENTER | graphics.VCENTER);
								
								// The won label marks every round before the current one, since
								// count-1 is the round in play.
								if(i < (this.count-1)){
									GameCanvas.whiteFont.drawString(graphics, this.wonLabel, xOffset[2], (rowY), 
											graphics.HCENTER | graphics.VCENTER);
								}
							}
						}
						
						if(result != 0){
							// With a result shown, no round can be started, so only the back label
							// is offered.
							GameCanvas.drawSoftKeys(graphics, "", this.backLabel);
							break;
						}
						GameCanvas.drawSoftKeys(graphics, "Select", this.backLabel);
					}
					break;
				}

				case SCREEN_MATCH:
				{
					if(this.step != -1){
						this.match.paint(graphics);
					}
					break;
				}
			}
			
			switch(this.state){
				case SCREEN_LOADING:
					GameCanvas.drawSoftKeys(graphics, "", "Back");
					break;
			}
			// Clearing the flag means later paints draw nothing until update or finishRound sets
			// it again.
			GameCanvas.needsRedraw = false;
		}
	}

	private void loadAssets(){
		backLabel = GameUtil.readString(19);
		
		// With no result, the bracket layout is built; otherwise the champion or loser panel is
		// built.
		if(result == 0){
			
			wonLabel = GameUtil.readString(65);
			title = GameUtil.readString(42);
			headers = new String[3];
			headers[0] = GameUtil.readString(62);
			headers[1] = GameUtil.readString(63);
			headers[2] = GameUtil.readString(64);
			
			try{
				
				// Each image is loaded only if missing. The constructor may already have loaded
				// lightBG, while finishRound nulls them all.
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
			final int[] middleBox = playerSelectionSprite.getFrameBox(9);

			// boxLeft runs from frame 9's left edge to the middle box, and boxRight from the
			// middle box's right edge to x = 128. For example, a frame at x 0 with the middle box
			// at x 40, width 50, gives a left width of 40 and a right box at 90, width 38.
			boxLeft = new int[4];
			boxLeft[0] = playerSelectionSprite.getFrameX(9);
			boxLeft[1] = playerSelectionSprite.getFrameY(9);
			boxLeft[2] = middleBox[0] - playerSelectionSprite.getFrameX(9);
			boxLeft[3] = playerSelectionSprite.getFrameHeight(9);
			
			boxMiddle = new int[4];
			boxMiddle[0] = middleBox[0];
			boxMiddle[1] = middleBox[1];
			boxMiddle[2] = middleBox[2];
			boxMiddle[3] = middleBox[3];
			
			boxRight = new int[4];
			boxRight[0] = middleBox[0] + middleBox[2];
			boxRight[1] = playerSelectionSprite.getFrameY(9);
			boxRight[2] = 128 - (middleBox[0] + middleBox[2]);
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
			// A strip two font-heights tall whose centre is at 120 - h/2. For example, h = 8 gives
			// top 108, height 16 and centre 116.
			boxLeft[1] = 120 - GameCanvas.whiteFont.getHeight() - (GameCanvas.whiteFont.getHeight()>>1);
			boxLeft[2] = 128;
			boxLeft[3] = (GameCanvas.whiteFont.getHeight()<<1);
			
			winText = "Champion";
			loseText = "Tough Luck";
			
			wlBG = Avatar.loadImage("/wlBG.png");
			
			if(result == CHAMPION_WIN){
				title = GameUtil.readString(60);
				resultImage = Avatar.loadImage("/pw0.png");
			}else{
				title = GameUtil.readString(61);
				resultImage = Avatar.loadImage("/pl0.png");
			}
		}
		
		if(menu == null){
			menu = new SpriteSheet("/menu.png", "/menu.bin");
			menu.load();
		}
		
		// Moving step to 0 stops update calling this again and lets paint draw.
		if(step == -1){
			step++;
		}
	}
	
	/**
	 * Called before each match and when leaving the screen. It drops references to the screen's
	 * images and strings and restarts the music.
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
		
		// Saving is skipped once a result exists, because resetSave has already cleared the slots.
		if(result == 0){
			recordStore = new SaveStore();
			
			recordStore.open();
			recordStore.load();
			
			SaveStore.writeSlot((byte) 19, order[0]);
			SaveStore.writeSlot((byte) 20, order[1]);
			SaveStore.writeSlot((byte) 21, order[2]);
			SaveStore.writeSlot((byte) 22, order[3]);
			SaveStore.writeSlot((byte) 23, playerIndex);
			SaveStore.writeSlot((byte) 24, difficulty);
			SaveStore.writeSlot((byte) 25, setsPerMatch);
			SaveStore.writeSlot((byte) 26, gamesPerSet);

			recordStore.save();
			recordStore.close();
			recordStore = null;
		}
		
		headers = null;
		loseText = null;
		winText = null;

		wonLabel = null;
		
		backLabel = null;
		GameCanvas.musicPlayer.stop();
		GameCanvas.musicPlayer.start();
		
		wlBG = null;
		resultImage = null;
	}
	
	/**
	 * Writes -1 to all eight slots, so a later resume in step 2 counts zero rounds.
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
		// The first poll after a match starts moves step from -1 to 0, so paint draws the match.
		if(step==-1){
			if(this.step == -1){
				this.step++;
			}
		}
		GameCanvas.needsRedraw = true;
		// update returning false ends the match. TennisMatch.matchResult is 1 for a win and -1 for
		// a loss.
		if(!match.update()){
			new Random();
			String[] tempNames = new String[names.length>>1];
			
			if(TennisMatch.matchResult == 1){
				// draw the next opponent, skipping anyone already met
				int opponent = GameUtil.randomInt(names.length-1)+1;
				boolean duplicate = false;
				
				while(true){
					
					for(int i=0;i<count;i++){
						if(order[i] == opponent){
							duplicate = true;
							break;
						}
					}
					
					if(!duplicate){
						break;
					}
					
					opponent = GameUtil.randomInt(names.length-1)+1;
					duplicate = false;
				}
				
				// After the fourth win count is already 4, so order is left alone and count
				// becomes 5.
				if(count < order.length){
					order[count] = (byte)(opponent);
				}
				
				count++;
				tempNames[0] = names[0];
			}
			
			// count 5 means all four rounds were won.
			if(TennisMatch.matchResult == 1 && this.count == 5){
				System.out.println("came in Tour Win");
				result = CHAMPION_WIN;
				this.resetSave();
			}
			else if(TennisMatch.matchResult == -1){
				result = CHAMPION_LOSE;
				this.resetSave();
			}
			
			// The match is dropped and false is returned. update then returns to the bracket with
			// step -1, and loadAssets picks the layout from result.
			match = null;
			return false;
		}
		
		return true;
	}
}
