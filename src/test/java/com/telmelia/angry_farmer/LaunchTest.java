/*
 * Starts the game from the package's launch intent, as a launcher does, and checks that it
 * resolves to DebugerActivity. It then checks for a fullscreen portrait window with no title,
 * checks that every bitmap is loaded, and checks that the first drawn frame shows the menu. Pixels
 * are read at screen points mapped from virtual coordinates, so the check works on any screen
 * size.
 */
package com.telmelia.angry_farmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the game as the launcher does and draws its menu: the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	@Test
	public void launcherStartsTheGameAndDrawsTheMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telmelia.angry_farmer");
		assertEquals(DebugerActivity.class.getName(), launch.getComponent().getClassName());
		// Building the activity with the launch intent runs the same start path the launcher uses.
		DebugerActivity game = Robolectric.buildActivity(DebugerActivity.class, launch).setup().get();

		assertTrue(game.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
		for (Bitmap picture : game.card_opened)
			assertNotNull(picture);
		for (Bitmap picture : game.BANNERS)
			assertNotNull(picture);
		// A null here would show that a resource failed to decode.
		for (Bitmap picture : new Bitmap[] {game.card_closed, game.background, game.menuon, game.menuoff,
				game.bonusx2img, game.aboutimg, game.angryfarmer, game.angryfarmer2, game.speechbox})
			assertNotNull(picture);

		// The whole content frame is drawn, in the same way the window would draw it.
		View view = game.findViewById(android.R.id.content);
		Bitmap screen = Bitmap.createBitmap(game.WIDTH, game.HEIGHT, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// The Play bar of the menu sits at virtual y 180..299.
		assertEquals(game.menuon.getPixel(240, 240), screen.getPixel(game.toScreenX(240), game.toScreenY(240)));
	}
}
