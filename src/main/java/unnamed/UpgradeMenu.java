/*
 * Runs a car upgrade shop for three upgrades. Their bought levels are kept in ScoreData.levels and
 * their cost is paid from ScoreData.cash. The screen has two rows. With column 0, the lower row
 * cycles the selected upgrade; with column 1, the upper row browses that upgrade's levels and buys
 * the one matching the owned count. handleInput changes selected, level, column and the three bar
 * lengths, and paint draws from that state. loadResources must run before the first paint, and
 * again after leaving through the back key, since that path releases the flames and icon images.
 */
package unnamed;

import game.GameData;
import game.GameState;
import game.IsoRace;
import game.MenuFonts;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class UpgradeMenu {
	private AnimatedImage flames, arrows;
	/**
	 * Names indexed by selected (0 engine, 1 nitro, 2 suspension); the same index picks the icon
	 * and the ScoreData.levels entry.
	 */
	private char[][] upgradeNames = {
			IsoRace.getCharArray("engine"),
			IsoRace.getCharArray("nitro"),
			IsoRace.getCharArray("suspension")
	};
	/**
	 * 0 means left and right change the selected upgrade, 1 means they change the browsed level.
	 */
	private int column = 0;
	private AnimatedImage upgradeIcon = null;
	private int selected = 0;
	/**
	 * Level being browsed, kept to 0..2 by the arrows; it is taken from ScoreData.levels when the
	 * upgrade changes, so a fully bought upgrade starts it at 3.
	 */
	private int level = 0;
	/**
	 * Bar lengths for the three upgrades, in units of 20 pixels; engine starts at one unit.
	 */
	private int engineLevel = 1;
	private int nitroLevel = 0;
	private int suspensionLevel = 0;
	/**
	 * Set by a failed purchase and cleared by every navigation and back key; while set, paint
	 * shows the not-enough-money lines.
	 */
	private boolean insufficientFunds = false;
	
	public UpgradeMenu(SoundPlayer player){
	}
	
	public final void handleInput(int key, boolean positiveAction, GameState state, IsoRace app){

		if (key == IsoRace.R_FUNCTION || key == Canvas.FIRE) {
			
			// A confirm in column 0 only moves to column 1, so a purchase needs a second confirm
			// there.
			if(positiveAction) {
				if(column == 0){
					column = 1;
					return;
				}
				
				// Only the next unbought level can be bought, at (level + 1) * 1000: owning 0
				// levels with 2500 cash, buying leaves 1500 and raises the owned count to 1. level
				// itself is not changed, so paint then marks it as bought.
				if(level == ScoreData.levels[selected] && column == 1){
					if(ScoreData.cash >= (level + 1) * 1000){
						insufficientFunds = false;
						ScoreData.cash -= (level + 1) * 1000;
						++ScoreData.levels[selected];
					}
					else{
						insufficientFunds = true;
						return;
					}

					// The bought upgrade's bar grows to the new owned count.
					switch(selected){
					case 0:
						engineLevel = level + 1;						
						break;
					case 1:
						nitroLevel = level + 1;	
						break;
					case 2:
						suspensionLevel = level + 1;
						break;
					default:
						break;
					}
				}
			}
		}
		else if (key == '0') {
			ScoreData.cash += 3000;
		}
		
		else if (key == IsoRace.L_FUNCTION || key == '*') {

			insufficientFunds = false;

			if(state.stateIndex == GameData.upgradeTiers.length){
				state.setState((byte) 33);
			}
			
			else {
				// Saves, then switches to state -25 while the image cache is cleared and reloaded
				// and the flames and icon are released, and finally moves to state 20. An
				// IOException in that sequence is only printed, and the final switch still
				// happens.
				app.saveConfiguration(false);
				    try{
						if(true){
				    
					    	state.setState((byte) -25);
					    	ImageLoader.clearCache();
					        flames.release();
					        flames = null;
					        upgradeIcon.release();
					        upgradeIcon = null;
					        ImageLoader.reloadCache();
					        ImageLoader.released = true;
					    }
					}
					catch(IOException e){
						System.out.println("clearing loading error");
					}
			         System.gc();
				state.setState((byte) 20);
			}
		}
		
		else if (key == Canvas.LEFT) {
			insufficientFunds = false;
			// In column 1, LEFT lowers the browsed level to no less than 0 and sets that upgrade's
			// bar to level + 1; the return skips the column 0 handling.
			if(level > 0 && column == 1){
				--level;
				switch(selected){
				case 0:
					engineLevel = level + 1;						
					break;
				case 1:
					nitroLevel = level + 1;	
					break;
				case 2:
					suspensionLevel = level + 1;
					break;
				default:
					break;
				}
				return;
			}
				
			if(column == 0) {
				// Wraps from 0 to 2, reloads the icon for the new upgrade and starts browsing at
				// its owned level.
				--selected;
				if(selected < 0) selected = 2;
				level = ScoreData.levels[selected];
				
				upgradeIcon = new AnimatedImage(
						ImageLoader.loadImage(GameData.iconPaths[selected]),
						GameData.frameWidths[selected],
						GameData.frameHeights[selected]
				);
				
				// the selected upgrade previews its next level
				switch(selected){
				case 0:
					// The preview adds one to the owned count, capped at 3: with levels {1, 2, 3},
					// picking suspension shows bars 1, 2 and 3, because 4 is cut back.
					engineLevel = ScoreData.levels[0] + 1;
					if(engineLevel > 3){
						engineLevel -= 1;
					}
					nitroLevel = ScoreData.levels[1];
					suspensionLevel = ScoreData.levels[2];
					break;
				case 1:
					engineLevel = ScoreData.levels[0];
					nitroLevel = ScoreData.levels[1] + 1;
					if(nitroLevel > 3){
						nitroLevel -= 1;
					}
					suspensionLevel = ScoreData.levels[2];
					break;
				case 2:
					engineLevel = ScoreData.levels[0];
					nitroLevel = ScoreData.levels[1];
					suspensionLevel = ScoreData.levels[2] + 1;
					if(suspensionLevel > 3){
						suspensionLevel -= 1;
					}
					break;
				default:
					break;
				}
			}
		}
		
		else if (key == Canvas.RIGHT) {
			insufficientFunds = false;
			// RIGHT mirrors LEFT and raises the level to no more than 2, so a bar set from the
			// browsed level reaches at most three units.
			if(level < 2 && column == 1){
				++level;
				switch(selected){
				case 0:
					engineLevel = level + 1;						
					break;
				case 1:
					nitroLevel = level + 1;	
					break;
				case 2:
					suspensionLevel = level + 1;
					break;
				default:
					break;
				}
				return;
			}
			
			
			if(column == 0) {
				++selected;
				if(selected > upgradeNames.length - 1) selected = 0;
				level = ScoreData.levels[selected];
				
				upgradeIcon = new AnimatedImage(
						ImageLoader.loadImage(GameData.iconPaths[selected]),
						GameData.frameWidths[selected],
						GameData.frameHeights[selected]
				);
				switch(selected){
				case 0:
					engineLevel = ScoreData.levels[0] + 1;
					if(engineLevel > 3){
						engineLevel -= 1;
					}
					nitroLevel = ScoreData.levels[1];
					suspensionLevel = ScoreData.levels[2];
					break;
				case 1:
					engineLevel = ScoreData.levels[0];
					nitroLevel = ScoreData.levels[1] + 1;
					if(nitroLevel > 3){
						nitroLevel -= 1;
					}
					suspensionLevel = ScoreData.levels[2];
					break;
				case 2:
					engineLevel = ScoreData.levels[0];
					nitroLevel = ScoreData.levels[1];
					suspensionLevel = ScoreData.levels[2] + 1;
					if(suspensionLevel > 3){
						suspensionLevel -= 1;
					}
					break;
				default:
					break;
				}
			}
		}
		
		else if(key == Canvas.UP){
			insufficientFunds = false;
			// There are only two columns, so UP and DOWN both just toggle between them.
			++column;
			if(column > 1) column = 0;
		}
		
		else if(key == Canvas.DOWN){
			insufficientFunds = false;
			--column; 
			if(column < 0) column = 1;
		}
		
	}
	
	public final void paint(Graphics g){
		Font contentFont = null;
		
		g.setColor(0);
		g.fillRect(0,0,IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
		
		g.drawImage(ImageLoader.loadImage(GameData.backgroundPath), 0, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(ImageLoader.loadImage("/menu/topbar.png"), 0, IsoRace.SCREEN_HEIGHT / 64, Graphics.TOP|Graphics.LEFT);
		
		int lineSpacing = 0;
		// Layout uses screen fractions: with a 320-pixel height, the cash line sits at 80, the
		// upgrade row at 128 and the name row at 272.
		int arrowLine = 25 * IsoRace.SCREEN_HEIGHT / 100;
		int contentLine = 40 * IsoRace.SCREEN_HEIGHT / 100;
		int contentOffsetY = 85 * IsoRace.SCREEN_HEIGHT / 100;
		
		int textLabelX, barX;
	
		// Labels are indented by a twelfth of the width for language 0 and by an eighteenth
		// otherwise; bars always start at mid-screen.
		switch (IsoRace.cfg_lang) {
		case 0:
			textLabelX = IsoRace.SCREEN_WIDTH / 12;
			barX = 12 * IsoRace.SCREEN_WIDTH / 24;
			break;
		case 4:
			textLabelX = IsoRace.SCREEN_WIDTH / 18;
			barX = 12 * IsoRace.SCREEN_WIDTH / 24;
			break;
		default:
			textLabelX = IsoRace.SCREEN_WIDTH / 18;
			barX = 12 * IsoRace.SCREEN_WIDTH / 24;
			break;
		}
		
		int labelLineSpacing = MenuFonts.fontSmall.lineHeight - 5;
		Font footerFont = MenuFonts.fontSmall;
		
		// The title font and top margin follow the language: the tiny font with a third of a line
		// for languages 0 and 2, the medium font with half a line for 1, 3 and 4.
		switch (IsoRace.cfg_lang) {
		case 0:
			contentFont = MenuFonts.fontTiny;
			lineSpacing = contentFont.lineHeight / 3;
			break;
		case 1:
			contentFont = MenuFonts.fontMedium;
			lineSpacing = contentFont.lineHeight / 2;
			break;
		case 2:
			contentFont = MenuFonts.fontTiny;
			lineSpacing = contentFont.lineHeight / 3;
			break;
		case 3:
			contentFont = MenuFonts.fontMedium;
			lineSpacing = contentFont.lineHeight / 2;
			break;
		case 4:
			contentFont = MenuFonts.fontMedium;
			lineSpacing = contentFont.lineHeight / 2;
			break;
		default:
			break;
    }
		
				
		contentFont.drawText(g, IsoRace.getCharArray("upgrade_car"), IsoRace.SCREEN_WIDTH >> 1, lineSpacing, Graphics.TOP|Graphics.HCENTER);
		
		String cashLabel = IsoRace.getString("your_cash");
		MenuFonts.fontSmall.drawText(g, (cashLabel + " " + ScoreData.cash).toCharArray(), 11 * IsoRace.SCREEN_WIDTH / 12, arrowLine, Graphics.BOTTOM|Graphics.RIGHT);
		
		g.drawImage(ImageLoader.loadImage("/menu/selectbar.png"), IsoRace.SCREEN_WIDTH >> 1, contentLine, Graphics.HCENTER|Graphics.VCENTER);
		flames.setPosition(IsoRace.SCREEN_WIDTH >> 1, contentLine);
		flames.paint(g);
		upgradeIcon.setPosition((IsoRace.SCREEN_WIDTH - upgradeIcon.getWidth()) >> 1, contentLine - (upgradeIcon.getHeight() >> 1));
		upgradeIcon.setFrame(level);
		upgradeIcon.paint(g);
		// Levels below the owned count are marked bought. At the owned level, the three no-money
		// lines appear only after a failed purchase, spaced by the small font's line height minus
		// 5.
		if(level <= ScoreData.levels[selected]) {
			if(level < ScoreData.levels[selected]) {
				MenuFonts.fontAccent.drawText(g, IsoRace.getCharArray("bought"), IsoRace.SCREEN_WIDTH / 2, contentLine, Graphics.HCENTER|Graphics.VCENTER);
			}
			else if(level == ScoreData.levels[selected] && insufficientFunds) {
				MenuFonts.fontSmall.drawText(g, IsoRace.getCharArray("nem_0"), IsoRace.SCREEN_WIDTH / 2, contentLine - 10, Graphics.HCENTER|Graphics.VCENTER);
				MenuFonts.fontSmall.drawText(g, IsoRace.getCharArray("nem_1"), IsoRace.SCREEN_WIDTH / 2, contentLine - 10 + labelLineSpacing, Graphics.HCENTER|Graphics.VCENTER);
				MenuFonts.fontSmall.drawText(g, IsoRace.getCharArray("nem_2"), IsoRace.SCREEN_WIDTH / 2, contentLine - 10 + labelLineSpacing * 2, Graphics.HCENTER|Graphics.VCENTER);
			}
		}
		
		
		// The left arrow takes frame 1 at level 0 or while the lower row is active, and frame 0
		// otherwise; the right arrow is the same image drawn mirrored.
		if(level == 0 || column == 0) arrows.setFrame(1);
		else arrows.setFrame(0);
		
		arrows.setPosition(IsoRace.SCREEN_WIDTH / 12, contentLine);
		arrows.paint(g, Sprite.TRANS_NONE);
		
		// This writes the field itself: a level of 3 from a fully bought upgrade becomes 2 before
		// the right arrow's frame is chosen.
		if(level == 3) --level;
		if(level == 2 || column == 0) arrows.setFrame(1);
		else arrows.setFrame(0);
		
		arrows.setPosition(11 * IsoRace.SCREEN_WIDTH / 12, contentLine);
		arrows.paint(g, Sprite.TRANS_MIRROR);
		
		footerFont.drawText(g, IsoRace.getCharArray("t_speed"), textLabelX, 3 + 55 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		footerFont.drawText(g, IsoRace.getCharArray("t_boots"), textLabelX, 3 + 61 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		footerFont.drawText(g, IsoRace.getCharArray("t_drive"), textLabelX, 3 + 67 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		footerFont.drawText(g, IsoRace.getCharArray("t_price"), textLabelX, 3 + 73 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		
		int tlen = MenuFonts.fontSmall.textWidth(IsoRace.getCharArray("t_price"));
		// The price is placed after the label's measured width and uses the same (level + 1) *
		// 1000 formula as the purchase.
		footerFont.drawText(g, (" " + (level + 1) * 1000).toCharArray(), textLabelX + tlen, 3 + 73 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		
		// The clip is saved because the bars below narrow it, and it is restored once they are
		// drawn.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		g.drawImage(ImageLoader.loadImage("/menu/line.png"), textLabelX, 55 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
	    g.drawImage(ImageLoader.loadImage("/menu/line.png"), textLabelX, 61 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		g.drawImage(ImageLoader.loadImage("/menu/line.png"), textLabelX, 67 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		g.drawImage(ImageLoader.loadImage("/menu/line.png"), textLabelX, 73 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
		
		
		// each power bar is clipped to 20 pixels per level
		g.setClip(barX, 55 * IsoRace.SCREEN_HEIGHT / 100 - 1 - ImageLoader.loadImage("/menu/powerbar.png").getHeight(), engineLevel * 20 , 5);
		g.drawImage(ImageLoader.loadImage("/menu/powerbar.png"), barX, 55 * IsoRace.SCREEN_HEIGHT / 100 - 1, Graphics.BOTTOM|Graphics.LEFT);
		g.setClip(barX, 61 * IsoRace.SCREEN_HEIGHT / 100 - 1 - ImageLoader.loadImage("/menu/powerbar.png").getHeight(), nitroLevel * 20 , 5);
		g.drawImage(ImageLoader.loadImage("/menu/powerbar.png"), barX, 61 * IsoRace.SCREEN_HEIGHT / 100 - 1, Graphics.BOTTOM|Graphics.LEFT);
		g.setClip(barX, 67 * IsoRace.SCREEN_HEIGHT / 100 - 1 - ImageLoader.loadImage("/menu/powerbar.png").getHeight(), suspensionLevel * 20, 5);
		g.drawImage(ImageLoader.loadImage("/menu/powerbar.png"), barX, 67 * IsoRace.SCREEN_HEIGHT / 100 - 1, Graphics.BOTTOM|Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		
		g.drawImage(ImageLoader.loadImage("/menu/line.png"), 0, contentOffsetY, Graphics.BOTTOM|Graphics.LEFT);
		
		// The lower-row arrows switch to frame 1 while the upper row is active.
		if(column == 1){
			arrows.setFrame(1);
		}
		
		else {
			arrows.setFrame(0);
		}
		
		arrows.setPosition(IsoRace.SCREEN_WIDTH / 12, contentOffsetY);
		arrows.paint(g, Sprite.TRANS_NONE);
		
		if(column == 1){
			arrows.setFrame(1);
		}
		
		else {
			arrows.setFrame(0);
		}
		
		arrows.setPosition(11 * IsoRace.SCREEN_WIDTH / 12, contentOffsetY);
		arrows.paint(g, Sprite.TRANS_MIRROR);
		
		flames.setPosition(IsoRace.SCREEN_WIDTH >> 1, contentOffsetY);
		flames.paint(g);
		MenuFonts.fontTiny.drawText(g, upgradeNames[selected], IsoRace.SCREEN_WIDTH >> 1, contentOffsetY, Graphics.HCENTER|Graphics.VCENTER);
		footerFont.drawText(g, IsoRace.getCharArray("continue"), 5, IsoRace.SCREEN_HEIGHT - 3, Graphics.BOTTOM|Graphics.LEFT);
			
		// The upgrade prompt appears under the same condition handleInput requires for a purchase.
		if(level == ScoreData.levels[selected] && column == 1) {
			footerFont.drawText(g, IsoRace.getCharArray("upgrade"), IsoRace.SCREEN_WIDTH / 2, IsoRace.SCREEN_HEIGHT - 3, Graphics.BOTTOM|Graphics.HCENTER);
		}
		
		
	}
	
	public final void loadResources(){

		// The flames sheet is cut into three frames stacked vertically and plays frames 1, 2, 1;
		// the arrows sheet is cut into two side-by-side frames.
		flames = new AnimatedImage(
				ImageLoader.loadImage("/menu/flames.png"),
				ImageLoader.loadImage("/menu/flames.png").getWidth(),
				ImageLoader.loadImage("/menu/flames.png").getHeight() / 3
		);	
		flames.setSequence(new int[]{1, 2, 1}, 20);
		flames.setAnchor(Graphics.HCENTER|Graphics.VCENTER);
		
		arrows = new AnimatedImage(
				ImageLoader.loadImage("/menu/select_arrows.png"),
				ImageLoader.loadImage("/menu/select_arrows.png").getWidth() / 2,
				ImageLoader.loadImage("/menu/select_arrows.png").getHeight()
		);
		arrows.setAnchor(Graphics.HCENTER|Graphics.VCENTER);
		arrows.setFrame(0);
		
		// The icon follows the current selection, which keeps its value across reloads.
		upgradeIcon = new AnimatedImage(
				ImageLoader.loadImage(GameData.iconPaths[selected]),
				GameData.frameWidths[selected],
				GameData.frameHeights[selected]
		);
	}
}
