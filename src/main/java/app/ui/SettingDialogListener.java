/*
 * Opens one of several settings dialogs when the bound view is clicked, with the fixed dialogType
 * choosing which. Simple list dialogs pass the game, the value view and a numeric code to a
 * per-dialog listener that handles the pick. The background dialog adds a live preview that a list
 * selection drives. The screen-mode dialog builds one-element and three-element arrays that its
 * preview refresher, input listeners and confirm listener all share, so edits made in the dialog
 * reach the confirm button.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import cn.goose.soulgold.Game;

public final class SettingDialogListener implements View.OnClickListener {
    public final int dialogType;
    public final Game game;
    public final TextView valueView;

    public SettingDialogListener(Game game, TextView valueView, int dialogType) {
        this.dialogType = dialogType;
        this.game = game;
        this.valueView = valueView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Cases 0 to 5 each open a different dialog, and any other value, negatives included,
        // falls to the default button-style list.
        switch (this.dialogType) {
            case 0:
                // The code 2 passed here, like 0, 3 and 1 in the other list cases, tells the
                // shared picker listener which setting the chosen index belongs to.
                new AlertDialog.Builder(game).setTitle("画质（像素放大）").setSingleChoiceItems(game.scaleLabels, game.counter, new OptionPickerListener(game, valueView, 2)).show();
                return;
            case 1:
                new AlertDialog.Builder(game).setTitle("画面滤镜").setSingleChoiceItems(game.filterNames, game.filterIndex, new OptionPickerListener(game, valueView, 0)).show();
                return;
            case 2:
                DisplayMetrics displayMetrics = game.getResources().getDisplayMetrics();
                int widthPixels = displayMetrics.widthPixels;
                int heightPixels = displayMetrics.heightPixels;
                final int landscape = widthPixels > heightPixels ? 1 : 0;
                // Landscape gets a slightly smaller share of the height; a 2400 px tall portrait
                // screen gives round(2400 * 0.62) = 1488, a 1080 px tall landscape one gives
                // round(1080 * 0.58) = 626.
                int contentHeight = Math.round(heightPixels * (landscape != 0 ? 0.58f : 0.62f));
                LinearLayout layout = new LinearLayout(game);
                // XOR flips the flag into a LinearLayout orientation: landscape 1 gives 0
                // (HORIZONTAL, preview beside list), portrait 0 gives 1 (VERTICAL, preview above
                // list).
                layout.setOrientation(landscape ^ 1);
                layout.setPadding(game.dp(16), game.dp(4), game.dp(16), 0);
                final ScreenPreviewView screenPreviewView = new ScreenPreviewView(game, game.isPortrait());
                // In portrait the preview takes half the height, and the list gets the rest below,
                // so preview plus list equals contentHeight. For example, 1488 splits into 744 and 744.
                screenPreviewView.maxHeight = landscape != 0 ? contentHeight : Math.round(contentHeight * 0.5f);
                ListView listView = new ListView(game);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(new ArrayAdapter(game, android.R.layout.simple_list_item_single_choice, ThemeView.themeNames));
                int frameStyle = ThemeView.readFrameStyle(game);
                listView.setItemChecked(frameStyle, true);
                // Scrolls so the item before the checked one stays visible as context; style 0
                // clamps to 0, style 3 scrolls to 2.
                listView.setSelection(Math.max(0, frameStyle - 1));
                listView.setOnItemClickListener(new ItemSelectListener(screenPreviewView));
                if (landscape != 0) {
                    // Zero width with weights 3 and 2 splits the row's width between preview and
                    // list in a 3:2 ratio; -2 is WRAP_CONTENT.
                    layout.addView(screenPreviewView, new LinearLayout.LayoutParams(0, -2, 3.0f));
                    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(0, contentHeight, 2.0f);
                    listParams.leftMargin = game.dp(12);
                    layout.addView(listView, listParams);
                } else {
                    layout.addView(screenPreviewView, new LinearLayout.LayoutParams(-1, -2));
                    // The list height depends on maxHeight, so this must run after maxHeight is
                    // set above; -1 would be MATCH_PARENT for the preview.
                    layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeight - screenPreviewView.maxHeight));
                }
                // The confirm listener gets the same preview view the list updates, so it can read
                // what was last tapped.
                DialogChoiceListener dialogChoiceListener = new DialogChoiceListener(game, screenPreviewView, valueView, 3);
                AlertDialog.Builder builder = new AlertDialog.Builder(game).setTitle("画面背景（点选可预览）").setView(layout);
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("使用", dialogChoiceListener);
                builder.setCancelable(true);
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                game.styleDialog(dialog);
                if (landscape != 0 && dialog.getWindow() != null) {
                    // Setting the layout after show() means the window already exists; the width
                    // is the screen width minus 32 dp, capped at 760 dp, and the height wraps the
                    // content.
                    dialog.getWindow().setLayout(Math.min(displayMetrics.widthPixels - game.dp(32), game.dp(760)), -2);
                    return;
                }
                return;
            case 3:
                LinearLayout newVerticalLayout = game.newVerticalLayout();
                newVerticalLayout.setPadding(game.dp(16), game.dp(8), game.dp(16), 0);
                // A one-element array lets the refresher and the orientation, seek and button
                // listeners all read and change the same portrait flag.
                final boolean[] portrait = {game.isPortrait()};
                Button landscapeButton = new Button(game);
                final Button portraitButton = new Button(game);
                Button[] buttons = {landscapeButton, portraitButton};
                LinearLayout buttonRow = new LinearLayout(game);
                String[] buttonLabels = {"横屏", "竖屏"};
                for (int i = 0; i < 2; i++) {
                    Button button = buttons[i];
                    button.setText(buttonLabels[i]);
                    button.setAllCaps(false);
                    button.setStateListAnimator(null);
                    button.setTextColor(-790556);
                    button.setBackground(UiHelper.rippleBackground(UiHelper.strokedRoundRect(-14669000, 16.0f, 536870911, game), game, 16.0f));
                }
                // Zero width with equal weights 1 gives each button half the row.
                buttonRow.addView(landscapeButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
                buttonRow.addView(portraitButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
                newVerticalLayout.addView(buttonRow);
                final ScreenPreviewView modePreviewView = new ScreenPreviewView(game, portrait[0]);
                newVerticalLayout.addView(modePreviewView, new LinearLayout.LayoutParams(-1, -2));
                final Switch borderlessSwitch = new Switch(game);
                borderlessSwitch.setText("无边框（只显示游戏画面）\n去掉外框和背景，画面尽量放大；横竖屏都生效");
                borderlessSwitch.setTextSize(13.0f);
                borderlessSwitch.setChecked(game.isBorderless());
                borderlessSwitch.setPadding(0, game.dp(6), 0, game.dp(6));
                borderlessSwitch.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{game.getThemeColor(), -4602932}));
                borderlessSwitch.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{-1997364422, 1442840575}));
                newVerticalLayout.addView(borderlessSwitch, new LinearLayout.LayoutParams(-1, -2));
                RadioGroup radioGroup = new RadioGroup(game);
                for (int i = 0; i < 4; i++) {
                    RadioButton radioButton = new RadioButton(game);
                    // Radio button ids are the mode index offset by 1000
                    radioButton.setId(i + 1000);
                    radioButton.setText(ThemeView.layoutNames[i] + "\n" + ThemeView.layoutHints[i]);
                    radioButton.setTextSize(13.0f);
                    radioButton.setPadding(0, game.dp(3), 0, game.dp(3));
                    radioButton.setButtonTintList(ColorStateList.valueOf(-875718));
                    radioGroup.addView(radioButton);
                }
                newVerticalLayout.addView(radioGroup);
                final TextView statusView = new TextView(game);
                statusView.setTextSize(13.0f);
                newVerticalLayout.addView(statusView);
                final SeekBar seekBar = new SeekBar(game);
                // The seek bar's progress runs from 0 to 50.
                seekBar.setMax(50);
                newVerticalLayout.addView(seekBar, new LinearLayout.LayoutParams(-1, game.dp(40)));
                seekBar.setProgressTintList(ColorStateList.valueOf(game.getThemeColor()));
                seekBar.setThumbTintList(ColorStateList.valueOf(game.getThemeColor()));
                // Shared mutable state: index 0 is the screen mode, index 1 the landscape scale,
                // index 2 the portrait scale; the refresher, the radio and seek listeners and the
                // confirm listener all hold this same array.
                final int[] modes = {game.getScreenMode(), game.getLandscapeScale(), game.getPortraitScale()};
                ScreenSizeUpdater refresher = new ScreenSizeUpdater(game, borderlessSwitch, modePreviewView, portrait, modes, landscapeButton, portraitButton, radioGroup, seekBar, statusView);
                // Checked before the change listener is attached on the next lines, so this
                // initial selection does not fire it.
                radioGroup.check(modes[0] + 1000);
                borderlessSwitch.setOnCheckedChangeListener(new SettingToggleListener(refresher, 11));
                radioGroup.setOnCheckedChangeListener(new RadioChangeListener(modes, refresher));
                seekBar.setOnSeekBarChangeListener(new ChannelSeekListener(portrait, modes, refresher));
                landscapeButton.setOnClickListener(new FlagClickListener(portrait, refresher, 0));
                portraitButton.setOnClickListener(new FlagClickListener(portrait, refresher, 1));
                // Runs the shared refresher once, after every listener that calls it is attached
                // and before the dialog is shown.
                refresher.run();
                // The column of buttons, preview, switch, radio options and seek bar is wrapped in
                // a ScrollView so it can scroll when it is taller than the dialog.
                ScrollView scrollView = new ScrollView(game);
                scrollView.addView(newVerticalLayout);
                // The confirm listener receives the modes array and switch by reference, so it
                // acts on whatever the dialog's controls left in them.
                ScaleDialogListener modeDialogListener = new ScaleDialogListener(game, modes, borderlessSwitch, valueView, 0);
                AlertDialog modeDialog = new AlertDialog.Builder(game).setTitle("画面模式与大小").setView(scrollView).setNegativeButton("取消", null).setPositiveButton("使用", modeDialogListener).show();
                game.styleDialog(modeDialog);
                return;
            case 4:
                // The loop below reads indices 0 to 4, so loadStops must hold at least five
                // values.
                float[] loadStops = SpeedSlider.loadStops(game);
                String[] stopLabels = new String[5];
                for (int i = 0; i < 5; i++) {
                    // i + 1 makes the stop numbers in the labels one-based.
                    stopLabels[i] = "第 " + (i + 1) + " 档　" + Game.formatFloat(loadStops[i]) + "×";
                }
                // setItems gives a plain list with no checked mark; the listener gets both the
                // stop values and their labels.
                new AlertDialog.Builder(game).setTitle("快进拨钮档位").setItems(stopLabels, new ScaleDialogListener(game, loadStops, stopLabels, valueView, 1)).show();
                return;
            case 5:
                new AlertDialog.Builder(game).setTitle("方向键样式").setSingleChoiceItems(TouchPadView.dpadModeNames, TouchPadView.readDpadStyle(game.settings), new OptionPickerListener(game, valueView, 3)).show();
                return;
            default:
                new AlertDialog.Builder(game).setTitle("按键样式").setSingleChoiceItems(TouchPadView.abModeNames, TouchPadView.readAbStyle(game.settings), new OptionPickerListener(game, valueView, 1)).show();
                return;
        }
    }
}
