import javax.microedition.lcdui.Canvas;

/**
 * Canvas that turns touches into key events, using fixed coordinates laid out for a 240 by 320
 * screen.
 */
public final class GameCore extends Canvas implements Runnable
{

	public static int selectedItem;

	// Touch state
	public static int pointerX , pointerY;
	
	public static boolean pointerPressed,  pointerDragged, pointerConsumed;

	public static final int speedTable[] = new int[] {
		195000,
		307000,
		186000,
		238000,
		252000,
		251000,
		216000,
		273000
	};

	public int cellY;

	public static int gameMode;
		
	public static int gameState;
	public static int menuChoice;

	public static Sprite[] sprites2;
	
	public int  bannerDelta;

	
	public final void pointerDragged(int x, int y) {

		// Setting pressed and consumed to false marks a drag as still in progress, unlike a
		// release.
		pointerDragged = true;
		pointerPressed = false;
		pointerConsumed = false;

		pointerX = x;
		pointerY = y;

		
		// A drag only moves the highlight. No key event is sent until the pointer is released.
		if(gameMode == 8){
			switch (gameState) {
			
			
			case 3:
				switch (menuChoice) {

				case 5:
					System.out.println(" options   pointerDragged ");
					if (hitTest(60, 95, 120, 28) && selectedItem != 0)
						selectedItem = 0;
					if (hitTest(60, 125, 120, 28) && selectedItem != 1)
						selectedItem = 1;
					if (hitTest(60, 155, 120, 28) && selectedItem != 2)
						selectedItem = 2;
					break;

				case 0:
					// These checks have no else, so where rectangles overlap the later one wins. A
					// drag at y 240 ends with bannerDelta 5.
					if (hitTest(60, 95, 90, 28) && bannerDelta != 0)
						bannerDelta = 0;
					if (hitTest(60, 125, 90, 28) && bannerDelta != 1)
						bannerDelta = 1;
					if (hitTest(60, 155, 90, 28) && bannerDelta != 2)
						bannerDelta = 2;
					if (hitTest(60, 185, 90, 28) && bannerDelta != 3)
						bannerDelta = 3;
					if (hitTest(60, 215, 90, 28) && bannerDelta != 4)
						bannerDelta = 4;
					if (hitTest(60, 235, 90, 28) && bannerDelta != 5)
						bannerDelta = 5;
					break;
					
				}
				break;
	

			}
		
		
		}
		
		handleInput();
	}
	

	public final void pointerReleased(int x, int y) {
		pointerPressed = false;
		pointerDragged = false;
		pointerConsumed = true;
		pointerX = x;
		pointerY = y;

		if (gameMode == 10) {
			System.out.println("SPLASH");
			// Any tap on this screen stands in for a press and release of Canvas.KEY_NUM5.
			keyPressed(53);
			keyReleased(53);
		}
		
		if (gameMode == 8) {
			
			switch (gameState) {
			case 1:
				System.out.println(" intro    ");
		            	if(hitTest(40,100, 150, 60))
		                {
		                    keyPressed(53);
	        				keyReleased(53);
		                }
		            break;
			
			case 2:
				
				// Five 41-pixel columns from x 21 to 226 send number-key codes. The codes are not
				// in column order: the fifth column sends 51.
				if(pointerX >= 21 && pointerX <= 62 && pointerY >= 215 && pointerY <= 315){
					keyPressed(49);
					System.out.println("num1");
					keyReleased(49);
				}
				
				if(pointerX >= 62 && pointerX <= 103 && pointerY >= 215 && pointerY <= 315){
					keyPressed(52);
					System.out.println("num2");
					keyReleased(52);
				}
				
				if(pointerX >= 103 && pointerX <= 144 && pointerY >= 215 && pointerY <= 315){
					keyPressed(53);
					System.out.println("num3");
					keyReleased(53);
				}
				
				if(pointerX >= 144 && pointerX <= 185 && pointerY >= 215 && pointerY <= 315){
					keyPressed(54);
					System.out.println("num4");
					keyReleased(54);
				}
				
				if(pointerX >= 185 && pointerX <= 226 && pointerY >= 215 && pointerY <= 315){
					keyPressed(51);
					System.out.println("num5");
					keyReleased(51);

				}
				
				if(pointerX >= 206 && pointerX <= 235 && pointerY >= 91 && pointerY <= 211){
					
					if(cellY == 6000){
					keyPressed(48);
					keyReleased(48);
					}
				
				}
				
				break;
				
			case 3:

				switch (menuChoice) {
				case 1:
					System.out.println(" help    ");

					if (hitTest(210, 88, 26, 26)) {
						keyPressed(54);
						keyReleased(54);
					}

					if (hitTest(0, 90, 26, 26)) {
						keyPressed(52);
						keyReleased(52);
					}

					break;
				case 5:
					System.out.println(" options    ");
					if (hitTest(60, 95, 120, 28)) 
					{
						if(selectedItem != 0)
							selectedItem = 0;
						// The row is highlighted before the key is sent, so the key handler sees
						// the tapped row.
						keyPressed(-6);
						keyReleased(-6);
					}
					if (hitTest(60, 125, 120, 28)) {
						if (selectedItem != 1)
							selectedItem = 1;
						keyPressed(-6);
						keyReleased(-6);
					}
					if (hitTest(60, 155, 120, 28)) 
					{
						if (selectedItem != 2)
							selectedItem = 2;
						keyPressed(-6);
						keyReleased(-6);
					}

					break;

				case 0:

				System.out.println(" UPDATE_INGAME IGMStates.NONE " + " "
						+ "pointerReleased" + " ");
				if (hitTest(60, 95, 90, 28))
				{
					//Resume
					System.out.println("Resume");
					bannerDelta = 0;
					keyPressed(-6);
					keyReleased(-6);
				
				}
				if (hitTest(60, 125, 90, 28)){
					//Help
					System.out.println("Help");
					bannerDelta = 1;
					keyPressed(-6);
					keyReleased(-6);

				}
				if (hitTest(60, 155, 90, 28)){ //Option
					System.out.println("Options");
					bannerDelta = 2;
					keyPressed(-6);
					keyReleased(-6);
					
				}
				if (hitTest(60, 185, 90, 28)){ //Restart
					System.out.println("Restart");
					bannerDelta = 3;
					keyPressed(-6);
					keyReleased(-6);
					
				}
				if (hitTest(60, 215, 90, 28)){ //Songmenu
					System.out.println("Songmenu");
					bannerDelta = 4;
					keyPressed(-6);
					keyReleased(-6);
					
				}if (hitTest(60, 235, 90, 28)){ //Exit
					System.out.println("Exit");
					bannerDelta = 5;
					keyPressed(-6);
					keyReleased(-6);
					
				}
				break;
				}
				break;
			
			}

		}

		
		// The soft-key width follows the first sprite. With a height of 16 and padding of 4, each
		// key is 40 wide and the right one starts at x 200.
		if (hitTest(0, 302, sprites2[0].getHeight() + sprites2[0].padding
				+ 20, 20)) {
			System.out.println("Left soft key");
			keyPressed(-6);
			keyReleased(-6);
		}
		
		System.out.println("TOUCH_SOFT_KEY_Y "
				+ (320 - (sprites2[0].getHeight() + sprites2[0].padding + 20) - 2));

		if (hitTest((240 - (sprites2[0].getHeight() + sprites2[0].padding + 20)),
				302, sprites2[0].getHeight() + sprites2[0].padding
						+ 20, 20)) {
			System.out.println("Right soft key");
			keyPressed(-7);
			keyReleased(-7);
			
		}
		// This runs after the synthesized keys, so the touch state already holds the release
		// position.
		TouchInput.onPointerReleased(x, y);
		handleInput();
	}

	// True if the last pointer position lies inside the given rectangle (edges included).
	private static boolean hitTest(int left, int top, int width, int height) {
		if (pointerX >= left && pointerY >= top && pointerX <= left + width
				&& pointerY <= top + height)
			return true;
		return false;
	}
	
}
