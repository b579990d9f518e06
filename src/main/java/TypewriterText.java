/*
 * Wraps a text into rows that fit a fixed-width box and reveals them one character per paint call,
 * one page of rowsPerPage rows at a time. layout must run before paint, since it sets the font,
 * rows and typing counters that paint reads and advances. advance and update act on a key press:
 * they finish the current page, turn the page, or move storyOffset on and lay out the next string
 * from the owner's string table into its story view. When the strings run out, advance switches to
 * game state 27, while update reloads resources and runs a ResultScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TypewriterText {

    public int x; 
    public int y;
    public int width;
    public int height; 
    /**
     * Index of the first row on the visible page.
     */
    public int rowOffset; 
    public int rowCount;
    /**
     * Number of rows that fit in height, at font height plus 2 pixels each.
     */
    public int rowsPerPage; 
    /**
     * Row being typed out; rows before it on the page are drawn in full.
     */
    public int typeRow; 
    /**
     * Pixel width of typeRow revealed so far; typeIndex is the next character to reveal.
     */
    public int typeX; 
    public int typeIndex;
    public int textY; 
    public int screenWidth; 
    public int screenHeight;
    public int color; 
    public Font font = null; 
    public String[] rows = null;                                        
    public int imageHeight;
    public int contentHeight;
    public CardGameCanvas owner;

    public void clearRows() {
        // rows must be non-null; each entry and then the array are dropped before System.gc().
        for(int i = 0; i<rows.length; i++){
        	rows[i] = null;
        }
        this.rows = null;
        System.gc();
    }

    public void layout(int x, int y, int width, int height, Font font, String text, int color, Image image) {
        this.width = width;
        this.x = x;
        this.y = y;
        this.height = height;
        this.font = font;
        this.color = color;
        this.textY = y + 4;
        // Only the image's height is used, to size contentHeight.
        this.imageHeight = image == null ? 0 : image.getHeight();
        int f = width - 5;
        int rowWidth = 0;
        if(this.rows != null) {
            for(int i = 0; i<this.rows.length; i++){
            	this.rows[i] = null;
            }
            this.rows = null;
        }
        Vector v = new Vector();
        StringBuffer str = new StringBuffer(text);
        this.rowCount = 0;
        char c;
        // Usable width is width minus 5, rounded down to a whole number of reference-character
        // widths; for example, width 100 with a 12-pixel character gives 95 - 11 = 84.
        width = f - f % font.charWidth('\u5A9B');
        StringBuffer row = new StringBuffer();
        for(int idx = 0; idx < str.length(); idx++) {
            c = str.charAt(idx);
            // A '\r' adds nothing to the row but still reaches the break test below.
            if(c != '\r'){
                if(c == '\n'){
	                // A newline pads the row with spaces until no more than one space width
	                // remains, which forces the break below whenever a space is narrower than the
	                // reference character.
	                while(width - rowWidth > font.charWidth(' ')){
	                	row.append(' ');
	                	rowWidth += font.charWidth(' ');
	                }
            	}
                else{
                	row.append(c);
                	rowWidth += font.charWidth(c);
                }
            }
            // A row ends when less than one reference-character width remains, or at the last
            // character, so a final partial row is kept.
            if(width - rowWidth < font.charWidth('\u5A9B') || idx == str.length() - 1) {
                v.addElement(new String(row));
                // delete clamps its end to the current length, so passing capacity() empties the
                // buffer.
                row.delete(0,row.capacity());
                rowWidth = 0;
                this.rowCount++;
            }
        }
        str.delete(0,str.length());
        // A 4-pixel top margin, the image height and a 2-pixel gap, then font height plus 2 per
        // row; font height 12, three rows and no image give 4 + 2 + 42 = 48.
        this.contentHeight = 4 + this.imageHeight + 2 + (font.getHeight() + 2) * this.rowCount;
        // With height 50 and font height 12, this gives 50 / 14 = 3 rows per page.
        this.rowsPerPage = height / (font.getHeight() + 2);
        this.rowOffset = 0;
        this.rows = new String[this.rowCount];
        for(int i = 0; i < rowCount; i++){
            this.rows[i] = (String)v.elementAt(i);
        }
        v.removeAllElements();
        System.gc();
        this.typeRow = 0;
        this.typeX = 0;
        this.typeIndex = 0;
    }

    public TypewriterText(int screenWidth, int screenHeight, CardGameCanvas owner, boolean flag) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.owner = owner;
    }

    public void paint(Graphics g) {
        // Clipped to the text box so rows that are partly revealed or too long stay inside it.
        g.setClip(x, y, width, height);
        g.setFont(font);
        g.setColor(color);
        // Draws at most one page, starting at rowOffset and stopping at the last row.
        for(int nowRow = rowOffset; nowRow < rowOffset + rowsPerPage && nowRow <= rowCount - 1; nowRow++) {
        	int rowY = textY + font.getHeight() * (nowRow - rowOffset);
            // The row being typed gains one more character per call, drawn by clipping the full
            // row to typeX, and the loop then breaks so rows below it stay hidden. For example,
            // row "ab c" shows a, then ab with the space, then the whole row, after which typeRow
            // moves on.
            if(typeRow == nowRow) {
                typeX += font.charWidth(rows[nowRow].charAt(typeIndex));
                g.setClip(x, rowY, typeX, font.getHeight());
                CardGameCanvas.drawOutlinedText(g, rows[nowRow], x, rowY, 0, 0xffffff, 0);
                g.setClip(x, y, width, height);
                // skip over spaces so they appear together with the next character
                do{
                	typeIndex++; 
                	if(typeIndex >= rows[nowRow].length()){
                		break; 
                	}
                	else if(rows[nowRow].charAt(typeIndex) == ' '){
                		typeX += font.charWidth(rows[nowRow].charAt(typeIndex));
                	}
                	else{
                		break;
                	}
                }while(true);
                // A finished row moves typing to the next row, which the next paint call starts
                // on.
                if(typeIndex == rows[nowRow].length()) {
                    typeRow++; 
                    typeX = 0;
                    typeIndex = 0;
                }
                break;
            }
            CardGameCanvas.drawOutlinedText(g, rows[nowRow], x, rowY, 0, 0xffffff, 0);
        }
        // The clip is widened back to the whole screen for whatever is drawn afterwards.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void advance() {
        System.out.println("typerRow = " + typeRow + "  rowNo = " + rowOffset + "  row = " + rowsPerPage);
        // With rows left to type, a press reveals the rest of the page at once by moving typeRow
        // to the page end or rowCount. If typing has already reached the next page's first row,
        // the press turns the page instead. With rowCount 7 and 3 rows per page, typeRow 1 jumps
        // to 3, the next press sets rowOffset 3, and later presses give typeRow 6, rowOffset 6 and
        // typeRow 7.
        if(typeRow < rowCount) {
            System.out.println("aa");
            if(typeRow == rowOffset + rowsPerPage)
                rowOffset += rowsPerPage;
            else
                typeRow = rowCount < rowOffset + rowsPerPage ? rowCount : rowOffset + rowsPerPage;
            typeX = 0;
            typeIndex = 0;
        } else if(CardGameCanvas.storyOffset < CardGameCanvas.introLastOffset[CardGameCanvas.stageIndex]) {
            System.out.println("bb");
            CardGameCanvas.storyOffset++;
            System.out.println("temp::" + CardGameCanvas.storyOffset);
            owner.storyView.layout(44, CardGameCanvas.screenHeight - 59, CardGameCanvas.screenWidth - 58, 50, CardGameCanvas.smallFont, owner.stringTable[CardGameCanvas.introStart[CardGameCanvas.stageIndex] + CardGameCanvas.storyOffset], 0xffffff, null);
            // Side sprite 1 is chosen unless the stage is 0 and storyOffset is not 1; in stage 0,
            // offset 2 picks the center sprite and other offsets keep the current sprite.
            if(!(CardGameCanvas.stageIndex == 0 && CardGameCanvas.storyOffset != 1))
            	owner.mainSprite = CardGameCanvas.sideSprites[1];
            else  if(CardGameCanvas.storyOffset == 2) {
            	owner.mainSprite = owner.centerSprite;
            }
            typeRow = 0;
            typeX = 0;
            typeIndex = 0;
        } else {
            // Once the intro is finished, resources are released if loaded, gameState becomes 27
            // and the story view is disposed.
            System.out.println("cc");
            if(owner.spritesLoaded)
            	owner.releaseResources();
            CardGameCanvas.gameState = 27;
            owner.disposeStoryView();
        }
        // Pending keys are cleared on every path.
        CardGameCanvas.clearKeys();
    }

    public void update(boolean won) {
    	System.out.println("typerRow = " + typeRow + "  rowNo = " + rowOffset + "  row = " + rowsPerPage);
    	// A won story pages the same way as advance but reads wonStart and wonLastOffset; a lost
    	// story, below, uses lostStart and lostLastOffset.
    	if(won)
    	{
	        if(typeRow < rowCount) {
	            System.out.println("__aaFF");
	            if(typeRow == rowOffset + rowsPerPage)
	                rowOffset += rowsPerPage;
	            else
	                typeRow = rowCount < rowOffset + rowsPerPage ? rowCount : rowOffset + rowsPerPage;
	            typeX = 0;
	            typeIndex = 0;
	        }   	        	
	        else
	        {
	        	if(CardGameCanvas.storyOffset<CardGameCanvas.wonLastOffset[CardGameCanvas.stageIndex])
	        	{
	        		System.out.println("bbFF");
		        		CardGameCanvas.storyOffset++;
		                System.out.println("__atemp::" + CardGameCanvas.storyOffset);
		                owner.storyView.layout(44, CardGameCanvas.screenHeight - 59, CardGameCanvas.screenWidth - 58, 50, CardGameCanvas.smallFont, owner.stringTable[CardGameCanvas.wonStart[CardGameCanvas.stageIndex]+CardGameCanvas.storyOffset], 0xffffff, null);                    
	                if(!(CardGameCanvas.stageIndex == 0 && CardGameCanvas.storyOffset != 1))
	                	owner.mainSprite = CardGameCanvas.sideSprites[1];
	                else  if(CardGameCanvas.storyOffset == 2) {
	                	owner.mainSprite = owner.centerSprite;
	                }          
	                typeRow = 0;
	                typeX = 0;
	                typeIndex = 0;
	        	}
	        	else
	            {
	                System.out.println("__accFF");
	            	// When the story is done, sprites and stage are reloaded, the round's stepCode
	            	// is set to 12, and a ResultScreen is built with the coin count and run before
	            	// the story view is disposed.
	            	if(owner.spritesLoaded)
	            		owner.releaseResources();
	            	owner.loadSprites();
	            	owner.loadStage();
	            	
	            	owner.gameController.roundState.stepCode = 12;
	            	ResultScreen screen = new ResultScreen();
	                screen.init(CardGameCanvas.coins);
	                screen.run();
	                // Assigning again after run() leaves stepCode at 12 whatever the result
	                // screen did with it.
	                owner.gameController.roundState.stepCode = 12;
	                owner.disposeStoryView();
	            }
	        }
    		CardGameCanvas.clearKeys();
    		return;
    	}
        if(typeRow < rowCount) {
            System.out.println("__aaaFF");
            if(typeRow == rowOffset + rowsPerPage)
                rowOffset += rowsPerPage;
            else
                typeRow = rowCount < rowOffset + rowsPerPage ? rowCount : rowOffset + rowsPerPage;
            typeX = 0;
            typeIndex = 0;
        }
        else if(CardGameCanvas.storyOffset < CardGameCanvas.lostLastOffset[CardGameCanvas.stageIndex]) 
        {
             System.out.println("__abbFF");
            CardGameCanvas.storyOffset++;
            System.out.println("temp::" + CardGameCanvas.storyOffset);
            owner.storyView.layout(44, CardGameCanvas.screenHeight - 59, CardGameCanvas.screenWidth - 58, 50, CardGameCanvas.smallFont, owner.stringTable[CardGameCanvas.lostStart[CardGameCanvas.stageIndex]+CardGameCanvas.storyOffset], 0xffffff, null);
            if(!(CardGameCanvas.stageIndex == 0 && CardGameCanvas.storyOffset != 1))
            	owner.mainSprite = CardGameCanvas.sideSprites[1];
            else  if(CardGameCanvas.storyOffset == 2) {
            	owner.mainSprite = owner.centerSprite;
            }          
            typeRow = 0;
            typeX = 0;
            typeIndex = 0;
        } else {
            System.out.println("__a__accFF");
        	if(owner.spritesLoaded)
        		owner.releaseResources();
        	owner.loadSprites();
        	owner.loadStage();
        	owner.gameController.roundState.stepCode = 12;
        	ResultScreen screen = new ResultScreen();
            screen.init(CardGameCanvas.coins);
            screen.run();
            owner.gameController.roundState.stepCode = 12;
            owner.disposeStoryView();
        }
        CardGameCanvas.clearKeys();
    }

}
