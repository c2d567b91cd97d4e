/*
 * Provides a GLSurfaceView that leaves all drawing to the kernel. The renderer passes surface
 * creation, resize and each frame to the kernel, and surface creation also starts the game loop
 * through the activity. Kernel and activity are kept in static fields set by the three-argument
 * constructor, so the static renderer can reach them. The four-argument constructor leaves them as
 * they were.
 */
package com.quanenia.minininjasmobile;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class KandGL1View extends GLSurfaceView
{
	private static String TAG = "KandGL1View";
	private static final boolean DEBUG = true;

	private static Kernel  ker = null;
	private static KandActivity act = null;

	public static boolean drawing = false;
	
	public KandGL1View(Context context, Kernel ker, KandActivity act) {
            	super(context);
            	KandGL1View.ker = ker;
                KandGL1View.act = act;
            	init(false, 0, 0);
	}

	public KandGL1View(Context context, boolean translucent, int depth, int stencil) {
            	super(context);
            	init(translucent, depth, stencil);
	}

	private void init(boolean translucent, int depth, int stencil) {
            	/* Set the renderer responsible for frame rendering */
            	setRenderer(new Renderer());
            	// Frames are drawn only when a render is requested or the surface changes, not
            	// continuously.
            	setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}


	/**
	 * Forwards GL surface events to the kernel.
	*/
        private static class Renderer implements GLSurfaceView.Renderer {
                public void onDrawFrame(GL10 gl) {
               		ker.glRender();
               		// Cleared after each frame, marking that no draw is in progress.
               		KandGL1View.drawing = false;
                }

                public void onSurfaceChanged(GL10 gl, int width, int height) {
               		DisplayMetrics metrics = new DisplayMetrics();
                	// Screen density is passed along with the pixel size, so the kernel can scale
                	// by physical size.
                	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        ker.glResize(width, height, metrics.xdpi, metrics.ydpi);
                }

                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                	ker.glInit();
                	/* Now that we can use OpenGL calls, launch the game. */
            		act.launchThread();
                }
        }	
}
