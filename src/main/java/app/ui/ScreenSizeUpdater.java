package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import cn.goose.soulgold.Game;

/**
 * Syncs the preview and controls with current state. flags[0] is portrait, sizes[0] the style,
 * and sizes[1] and sizes[2] the landscape and portrait scale percents.
 */
public final class ScreenSizeUpdater implements Runnable {
    public final Game game;
    public final Switch toggle;
    public final ScreenPreviewView preview;
    public final boolean[] flags;
    public final int[] sizes;
    public final Button leftButton;
    public final Button rightButton;
    public final RadioGroup modeGroup;
    public final SeekBar scaleBar;
    public final TextView scaleLabel;

    public ScreenSizeUpdater(Game game, Switch aSwitch, ScreenPreviewView preview, boolean[] flags, int[] sizes, Button leftButton, Button rightButton, RadioGroup modeGroup, SeekBar scaleBar, TextView scaleLabel) {
        this.game = game;
        this.toggle = aSwitch;
        this.preview = preview;
        this.flags = flags;
        this.sizes = sizes;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.modeGroup = modeGroup;
        this.scaleBar = scaleBar;
        this.scaleLabel = scaleLabel;
    }

    @Override
    public final void run() {
        boolean checked = this.toggle.isChecked();
        this.preview.blank = checked;
        this.preview.portrait = this.flags[0];
        this.preview.style = this.sizes[0];
        this.preview.variant = this.preview.portrait ? this.sizes[2] : this.sizes[1];
        this.preview.requestLayout();
        this.preview.invalidate();
        this.leftButton.setAlpha(this.flags[0] ? 0.5f : 1.0f);
        this.rightButton.setAlpha(this.flags[0] ? 1.0f : 0.5f);
        this.leftButton.setAlpha(1.0f);
        this.rightButton.setAlpha(1.0f);
        // In portrait the right button gets the filled background and dark text, and in landscape
        // the left one does.
        this.leftButton.setBackground(UiHelper.rippleBackground(this.flags[0] ? UiHelper.strokedRoundRect(-14669000, 16.0f, 536870911, game) : UiHelper.roundRect(-875718, 16.0f, game), game, 16.0f));
        this.leftButton.setTextColor(this.flags[0] ? -790556 : -15003130);
        this.rightButton.setBackground(UiHelper.rippleBackground(this.flags[0] ? UiHelper.roundRect(-875718, 16.0f, game) : UiHelper.strokedRoundRect(-14669000, 16.0f, 536870911, game), game, 16.0f));
        this.rightButton.setTextColor(this.flags[0] ? -15003130 : -790556);
        // The mode choices hide in landscape or when the switch is on.
        this.modeGroup.setVisibility((this.flags[0] || checked) ? View.GONE : View.VISIBLE);
        // The scale can be changed unless the switch is on or the selected style has a fixed size
        boolean adjustable = false;
        // In portrait only styles 0 and 2 allow scaling, while landscape always does unless the
        // switch is on.
        if (!checked && (this.flags[0] || this.sizes[0] == 0 || this.sizes[0] == 2)) {
            adjustable = true;
        }
        this.scaleBar.setEnabled(adjustable);
        // Progress is the percent minus 50. For example, 100% sets progress 50.
        this.scaleBar.setProgress(this.preview.variant - 50);
        // The label is chosen in order: switch on, then adjustable with the current percent, then
        // fixed. In landscape the percent label also notes that 100% touches the screen edges.
        String label = checked ? "无边框时画面自动放到最大" : adjustable ? new StringBuilder("画面大小：").append(this.preview.variant).append("%").append(this.flags[0] ? "（100% 时左右贴住屏幕边缘）" : "").toString() : "这个模式的画面大小固定";
        this.scaleLabel.setText(label);
    }
}
