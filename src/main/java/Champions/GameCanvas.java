/*
 * Full-screen canvas that draws message screens into an off-screen image and copies that image to
 * the display on each paint. The constructor picks the first screen from state, mode and
 * continueGame: it optionally loads a background, shows a saving screen while the midlet stores
 * data, then draws a result, high-score or champion screen. Later key presses walk through the
 * rest: a pending message leads to the new-highscore screen, season-end codes to a season summary,
 * and otherwise control goes back to the midlet through lis_char or startApp. createBuffer must
 * run before layout and every drawing method, since they all draw through bufferGraphics.
 */
package Champions;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas 
{
	private ChampionsMIDlet midlet;
	private Image buffer;
	private Image background;
		
	private Graphics bufferGraphics;		
	private Font font;	
	
	/**
	 * Screen code: -1, -2, -3 and -7 to -9 show a result, -2, -3 and -7 to -12 lead to a season
	 * summary on a key press, -20 and below show the champion screen, and 0 means the summary is
	 * done.
	 */
	private byte state = -1;
	/**
	 * Any value above -1 triggers the saving step and is then shown by showResult as the points
	 * earned.
	 */
	private byte mode = 0;

	private int canvasWidth = 0;
	private int canvasHeight = 0;
	
	private boolean continueGame = false;
	private boolean saving = false;
	/**
	 * Set only for champion codes below -20, so that the next key opens the new-highscore screen.
	 */
	private boolean showingMessage = false;
	
	private static final int WHITE = 0xFFFFFF;		
	private static final int BLACK = 0;
	
	public GameCanvas(ChampionsMIDlet midlet, byte state,byte mode, boolean continueGame) 
	{	
		super();
		 
		// Runs before the full-screen buffer image is allocated.
		System.gc();	
		this.midlet = midlet;
		this.state = state;
		this.mode = mode;
		this.continueGame = continueGame;
				
		createBuffer();
				
		// Same condition as in layout, which draws this image; a failed load ends the midlet
		// instead of leaving background null.
		if(this.state == 0 || continueGame)
		{
			try { background = Image.createImage( "/champ_alku.png" ); }
			catch ( Exception e ) { midlet.notifyDestroyed(); }
		}	
		
		layout();
		
// SAVING PART	
		
		if(mode > -1)	
		{
			saving = true;			
			
			bufferGraphics.setColor(BLACK);
			bufferGraphics.fillRect(0,0,canvasWidth,canvasHeight);
			
			bufferGraphics.setColor(WHITE);
			bufferGraphics.drawRect(5,5,canvasWidth-10,canvasHeight-10);
			bufferGraphics.drawString("SAVING...", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			
			// serviceRepaints forces the saving screen onto the display before the midlet's
			// storing call runs.
			repaint();	
			serviceRepaints();
			
			midlet.tallenna_koko_roska();

			// While saving is true, keyPressed ignores every key.
			saving = false;

			showResult(mode);
		}
		
// HIGH SCORE PART
		if(continueGame)
		showHighscore();	
		
		else if(state == -1 || state == -2 ||state == -3 || state == -7 || state == -8 || state == -9)
		showResult(mode);	
		
		else if(state <= -20)
		showChampion();	
	}
	
	/**
	 * For exactly -20 the message is drawn but showingMessage stays false, so no new-highscore
	 * screen follows.
	 */
	private void showChampion()
	{

		bufferGraphics.setClip(0,0,canvasWidth,canvasHeight);	
		bufferGraphics.setColor(BLACK);
		bufferGraphics.fillRect(0,0,canvasWidth,canvasHeight);
							
		bufferGraphics.setColor(WHITE);
		bufferGraphics.drawRect(5,5,canvasWidth-10,canvasHeight-10);
		bufferGraphics.drawString("CONGRATULATIONS!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		bufferGraphics.drawString("YOU ARE THE", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		bufferGraphics.drawString("CHAMPION OF THE", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		bufferGraphics.drawString("CHAMPIONS", canvasWidth/2,4*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
	
		if(state < -20)
		showingMessage = true;
		
		repaint();	
	}	
	
	private void showNewHighscore()
	{
		// Turns the champion code into the number shown; the byte addition makes -21 into 90. The
		// result is positive, so the season-end branch in keyPressed is not taken afterwards.
		state += 111;
		
		bufferGraphics.setClip(0,0,canvasWidth,canvasHeight);	
		bufferGraphics.setColor(BLACK);
		bufferGraphics.fillRect(0,0,canvasWidth,canvasHeight);
							
		bufferGraphics.setColor(WHITE);
		bufferGraphics.drawRect(5,5,canvasWidth-10,canvasHeight-10);
		bufferGraphics.drawString("NEW HIGHSCORE", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		bufferGraphics.drawString(Integer.toString(state), canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			
		// Cleared so the next key falls through to the result and loading branches instead of
		// redrawing this screen.
		showingMessage = false;
		repaint();	
	}	
			
	/**
	 * Picks the text from score: 0 shows only the loss line, 1 uses the singular, 2 to 4 use the
	 * plural loss text, and 5 or more count as a win; mode 3, for example, gives "ADD 3 POINTS".
	 */
	private void showResult(byte score)
	{
		bufferGraphics.setClip(0,0,canvasWidth,canvasHeight);	
		bufferGraphics.setColor(BLACK);
		bufferGraphics.fillRect(0,0,canvasWidth,canvasHeight);
		
		bufferGraphics.setColor(WHITE);
		bufferGraphics.drawRect(5,5,canvasWidth-10,canvasHeight-10);
		
		if(score < 5)
		{
			bufferGraphics.drawString("YOU LOST!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			
			if(score == 0)
			{
			repaint();	
			return;
			}
			
			else if(score == 1)
			bufferGraphics.drawString("ADD " + score + " POINT", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			
			else
			bufferGraphics.drawString("ADD " + score + " POINTS", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			
			bufferGraphics.drawString("FOR YOUR CHARACTERS", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);		
		}	
	
		else
		{		
			bufferGraphics.drawString("YOU WON!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			bufferGraphics.drawString("ADD " + score + " POINTS FOR", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			bufferGraphics.drawString("YOUR CHARACTERS", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);		
		}
		repaint();
		serviceRepaints();		
	}	
	
	/**
	 * Chooses the summary from state; -2 is the no-promotion text, -7 to -9 are promotions and -10
	 * to -12 are drops.
	 */
	private void showSeasonEnd()
	{
		bufferGraphics.setClip(0,0,canvasWidth,canvasHeight);	
		bufferGraphics.setColor(BLACK);
		bufferGraphics.fillRect(0,0,canvasWidth,canvasHeight);
		
		bufferGraphics.setColor(WHITE);
		bufferGraphics.drawRect(5,5,canvasWidth-10,canvasHeight-10);
		
		if(state == -2)
		{
			bufferGraphics.drawString("SEASON OVER!! YOU", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("DIDN'T MAKE IT TO", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("THE NEXT LEVEL", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}
		
		else if(state == -7)
		{
			bufferGraphics.drawString("SEASON OVER!!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("CONGRATULATIONS", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("YOU MADE IT", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("TO LEVEL SILVER", canvasWidth/2,4*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}	
		else if(state == -8)
		{
			bufferGraphics.drawString("SEASON OVER!!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("CONGRATULATIONS", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("YOU MADE IT", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			bufferGraphics.drawString("TO LEVEL GOLD", canvasWidth/2,4*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}	
		else if(state == -9)
		{
			bufferGraphics.drawString("SEASON OVER!!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("CONGRATULATIONS", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("YOU MADE IT", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
			bufferGraphics.drawString("TO LEVEL CHAMPION", canvasWidth/2,4*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}
		else if(state == -10)
		{
			bufferGraphics.drawString("SEASON OVER!!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("YOU DROPPED", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("TO LEVEL BRONZE", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}	
		else if(state == -11)
		{
			bufferGraphics.drawString("SEASON OVER!!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("YOU DROPPED", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("TO LEVEL SILVER", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}	
		else if(state == -12)
		{
			bufferGraphics.drawString("SEASON OVER!!", canvasWidth/2,1*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("YOU DROPPED", canvasWidth/2,2*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("TO LEVEL GOLD", canvasWidth/2,3*canvasHeight/5,Graphics.TOP | Graphics.HCENTER);	
		}
	
		repaint();	
		
		// With state 0 the next key skips this screen and, unless mode is above 0, reaches the
		// startApp call.
		state = 0;
	}
	
	/**
	 * Draws in black on top of whatever the buffer already holds, without clearing it, so the text
	 * lies over the background that layout drew; state supplies the number shown.
	 */
	private void showHighscore()
	{
		bufferGraphics.setColor(BLACK);

		bufferGraphics.drawString("Highscore Seasons:", getWidth()/2,getHeight()/2,Graphics.TOP | Graphics.HCENTER);
		bufferGraphics.drawString(Integer.toString(state), getWidth()/2,getHeight()/2+12,Graphics.TOP |Graphics.HCENTER);	
		
		repaint();	
	}	
		
	public void paint(Graphics graphics)
	{
		paintBuffer(graphics);
	}	
		
	private void paintBuffer(Graphics graphics)
	{
		// Guards against a paint request arriving before createBuffer has set the buffer.
		if (buffer != null)
		graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT); 
	}	
	
	public void layout()
	{
		// Size is captured once here; the drawing methods use these values rather than querying
		// the canvas again.
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);		
		bufferGraphics.setFont(font);
		
		if(state == 0 || continueGame)
		bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}	

	private void createBuffer() 
	{
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
	}	
	
	protected void keyPressed( int keyCode )
	{		
		// The order of these checks matters: saving blocks all input, a pending highscore message
		// comes before season screens, and the season screens come before handing control back to
		// the midlet.
		if(saving)
		return;
		
		// SHOWING NEW HIGHSCORE
		
		else if(showingMessage)
		{	
			showNewHighscore();
			return;
		}
		
		// SHOWING SEASON INFORMATION
		
		else if(state == -7 || state == -8 || state == -9 ||  state == -2 || state == -3 || state == -12 ||  state == -11 || state == -10)
		{
			showSeasonEnd();
			return;
		}
		
		// SHOWING RESULT		
		
		else if(mode > 0)	
		{				
			System.out.println("JAAHANS");
			System.gc();			
			// The background reference is dropped before control leaves this canvas, so the image
			// can be collected.
			if(background != null)
			background = null;	
			midlet.lis_char();
			
			return;
		}

		else if(state != 0 && !continueGame && mode != 0)	
		{
		return;
		}	
		
		// LOADING GAME
		
		System.gc();
  
		if(background != null)
		background = null;
		midlet.startApp();
	}
}
