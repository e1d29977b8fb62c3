/*
 * Click listener whose behaviour depends on which constructor built it. Mode 0 (the EditText
 * constructor) either disables the current dialog's positive button and records pendingAction 4,
 * or disables that button and starts a GameLoadTask thread with the typed text, romIndex and flag.
 * Mode 1 (the boolean-array constructor) sets the shared flag, dismisses the given dialog, and
 * opens a fullscreen layout-editor dialog. That dialog stacks a themed screen, a TouchPadView and
 * a scrollable toolbar with twelve action buttons, and stores the pad in game.gameList.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.goose.soulgold.Game;

public final class EditorClickHandler implements View.OnClickListener {
	/**
	 * Set to 0 by the EditText constructor and 1 by the boolean-array one; onClick treats any
	 * non-zero value like 1.
	 */
	public final int mode;
	public final Object target;
	public final boolean flag;
	public final Game game;
	/**
	 * Holds a LinearLayout in mode 0 and a Dialog in mode 1; both implement KeyEvent.Callback, so
	 * one field can keep either and onClick casts it back.
	 */
	public final KeyEvent.Callback dialogView;

	public EditorClickHandler(Game game, EditText target, boolean flag, LinearLayout dialogView) {
		mode = 0;
		this.game = game;
		this.target = target;
		this.flag = flag;
		this.dialogView = dialogView;
	}

	public EditorClickHandler(Game game, boolean[] target, Dialog dialogView, boolean flag) {
		mode = 1;
		this.game = game;
		this.target = target;
		this.dialogView = dialogView;
		this.flag = flag;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0: {
				Game game = this.game;
				EditText target = (EditText) this.target;
				boolean flag = this.flag;
				LinearLayout dialogView = (LinearLayout) this.dialogView;
				AlertDialog dialog = game.dialog;
				// Pinned only when running2, a valid licence and dirty2 all hold; then no load
				// thread is started and the request is left as pendingAction 4.
				boolean pinned = game.running2 && game.cheatStore.isLicenseValid() && game.dirty2;
				if (pinned) {
					// -1 is AlertDialog's positive button; both branches disable it, so the action
					// cannot be started twice while this one is pending.
					dialog.getButton(-1).setEnabled(false);
					game.pendingAction = 4;
				} else {
					// ff stays true only when the field is empty and cheatStore reports a licence;
					// for example, any typed text, or an empty field without a licence, gives
					// false.
					boolean ff = true;
					if (target.length() != 0 || !game.cheatStore.isLicensed()) {
						ff = false;
					}
					// The text and romIndex are read here on the click thread, so the background
					// task gets fixed values even if the field or index change later.
					String path = target.getText().toString();
					int k = game.romIndex;
					dialog.getButton(-1).setEnabled(false);
					(new Thread(new GameLoadTask(game, ff, path, dialog, k, flag, target, dialogView))).start();
				}
				break;
			}
			default: {
				boolean[] gameList = (boolean[]) target;
				// The shared one-element array is marked before the dismiss, so anything that
				// reads it while that dialog closes already sees true.
				gameList[0] = true;
				((Dialog) dialogView).dismiss();
				// Built now but not run here; it goes to the editor dialog's DismissListener along
				// with the game.
				GameActionTask2 restoreUi = new GameActionTask2(game, flag, 2);
				Dialog dialog = new Dialog(game, android.R.style.Theme_Material_NoActionBar_Fullscreen);
				FrameLayout root = new FrameLayout(game);
				root.setBackgroundColor(0xFF101924);
				ThemeView screen = new ThemeView(game);
				try {
					// If the drawable lookup or decode throws, the catch leaves the screen without
					// content and the editor still opens.
					int id = game.getResources().getIdentifier("editor_screen", "drawable", game.getPackageName());
					screen.content = BitmapFactory.decodeResource(game.getResources(), id);
				} catch (Throwable ign) {
				}
				root.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// The pad is added after the screen, so it draws on top and receives touches
				// first.
				TouchPadView pad = new TouchPadView(game, true);
				root.addView(pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				LinearLayout bar = new LinearLayout(game);
				bar.setGravity(Gravity.CENTER);
				HorizontalScrollView scroll = new HorizontalScrollView(game);
				scroll.addView(bar);
				GradientDrawable barBg = new GradientDrawable();
				barBg.setColor(0xD9101924);
				barBg.setCornerRadius(game.scalePx(14));
				scroll.setBackground(barBg);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				lp.topMargin = game.scalePx(4);
				lp.leftMargin = lp.rightMargin = game.scalePx(8);
				root.addView(scroll, lp);
				Button swap = new Button(game);
				swap.setText("⇅");
				swap.setContentDescription("把工具栏移到另一边");
				swap.setAllCaps(false);
				bar.addView(swap);
				Button orient = new Button(game);
				orient.setAllCaps(false);
				bar.addView(orient);
				// Grid snapping starts from the editorGrid setting and defaults to off when the
				// key is absent.
				pad.snapToGrid = game.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("editorGrid", false);
				ActionRunnable refresh = new ActionRunnable(orient, pad, 3);
				// It runs once right away, so the orientation button shows the pad's current state
				// before any tap; the same runnable is then handed to that button's listener.
				refresh.run();
				orient.setOnClickListener(new ActionClickListener2(pad, game, refresh));

				swap.setOnClickListener(new ClickHandler(scroll, game, 0));
				String[] actions = new String[]{"加按键", "加连点", "加组合键", "删除", "缩小", "放大", "保存", "取消", "导出已保存布局", "导入布局",
						"透明度", "快进键透明度"};
				// The index i goes to KeyMenuListener with the pad and the dialog, so the label
				// order in actions must stay in step with what each index does there.
				for (int i = 0; i < 12; i++) {
					Button b = new Button(game);
					b.setText(actions[i]);
					b.setAllCaps(false);
					bar.addView(b);
					b.setOnClickListener(new KeyMenuListener(i, game, pad, dialog));
				}

				TextView orientLabel = new TextView(game);
				orientLabel.setText(pad.portrait ? "竖屏布局" : "横屏布局");
				orientLabel.setTextColor(0xFFF0CF86);
				orientLabel.setPadding(game.scalePx(12), 0, game.scalePx(8), 0);
				// Inserted at index 0, so the orientation label comes before the swap button on
				// the toolbar.
				bar.addView(orientLabel, 0);
				dialog.setContentView(root);
				game.gameList = pad;
				dialog.setOnDismissListener(new DismissListener(game, restoreUi));
				dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
				dialog.show();
				break;
			}
		}
	}

}
