/*
 * Switches immediately from one scene to another as an interrupt. It clears the previous scene's
 * screen if one exists, renders the next scene in full, and returns the renderer to RUNNING.
 * Because action returns false, the switch happens in a single step.
 */
package com.draratro.smarteyeglass.layout.action;

import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class InterruptSceneChangeAnimatedAction extends SceneChangeAnimatedAction {
	
	public InterruptSceneChangeAnimatedAction(Scene prev, Scene next) {
		super(prev, next, true);
	}

	@Override
	public boolean action(Renderer renderer, int count, LayoutEventNotify notifyEvent) {
		long t = System.currentTimeMillis();
		AhaLog.d("[sca] InterruptSceneChangeAction");
		// Clearing comes before rendering so that the new scene is not drawn over the old screen
		// contents.
		if(prevScene != null) {
			renderer.sendCommand(prevScene.getClearScreenCommands());
		}
		this.nextScene.renderScreen(true);
		// ここで明示的に state を RUNNING に戻す
		renderer.setState(Renderer.ERendererState.RUNNING);
		return false;
	}
}
