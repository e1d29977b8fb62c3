/*
 * One click listener whose kind chooses among six unrelated actions. anchor and target are
 * untyped, and each case casts them to the types it expects, so arguments that do not match the
 * kind fail with ClassCastException on click. Kind 0 moves a horizontal bar between the top and
 * bottom edges. Kind 1 copies a string to the clipboard, and kind 2 pastes the clipboard into an
 * EditText. Kind 3 empties an EditText and hides the keyboard, kind 4 stores a platform choice and
 * rebuilds the library, and any other kind handles a tap on a card.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object anchor;
    public final Object target;

    /**
     * With a Game as its first argument this overload is chosen and puts the game in anchor, which
     * kinds 0 and 1 require.
     */
    public ClickHandler(Game game, Object target, int kind) {
        this.kind = kind;
        this.anchor = game;
        this.target = target;
    }

    /**
     * Here the first argument becomes target and the second becomes anchor, the reverse of the
     * other constructor.
     */
    public ClickHandler(Object target, Object anchor, int kind) {
        this.kind = kind;
        this.target = target;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                HorizontalScrollView scrollView = (HorizontalScrollView) target;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollView
                        .getLayoutParams();
                boolean atTop;
                // Only the vertical part is tested, so horizontal bits are ignored.
                if ((layoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                    atTop = true;
                } else {
                    atTop = false;
                }
                // Move the bar to the opposite edge of the screen
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | (atTop ? Gravity.BOTTOM : Gravity.TOP);
                Game game = (Game) anchor;
                // The 4 dp margin goes only on the edge the bar now sits against, and the other
                // margin is reset to 0 so an old value does not linger. For example, a move from
                // top to bottom gives topMargin 0 and bottomMargin 4 dp.
                layoutParams.topMargin = atTop ? 0 : game.dpToPx(4);
                layoutParams.bottomMargin = atTop ? game.dpToPx(4) : 0;
                // Setting the params again makes the view request a new layout with the changed
                // gravity and margins.
                scrollView.setLayoutParams(layoutParams);
                return ;
            }
            case 1: {
                ClipboardManager clipboard = (ClipboardManager) ((Game) anchor)
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // target must be the String to copy; anchor is cast to Game only to reach
                // getSystemService.
                clipboard.setPrimaryClip(ClipData.newPlainText("\u673a\u5668\u7801", (String) target));
                return ;
            }
            case 2: {
                Context context = (Context) anchor;
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The checks short-circuit in order, so getPrimaryClip is read only when a
                // clipboard exists and reports a clip. A clip with no items also ends in the
                // toast.
                if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.
                        getPrimaryClip().getItemCount() > 0) {
                    // coerceToText turns items that are not text, such as a URI, into text. A null
                    // result leaves the field unchanged and shows no toast.
                    CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context);
                    if (clipText != null) {
                        String text = clipText.toString().trim();
                        EditText editText = (EditText) target;
                        editText.setText(text);
                        // Puts the cursor after the pasted text.
                        editText.setSelection(editText.length());
                    }
                } else {
                    Toast.makeText(context, "\u526a\u8d34\u677f\u662f\u7a7a\u7684", Toast.LENGTH_SHORT).show();
                }
                return ;
            }
            case 3: {
                GameLibraryView libraryView = (GameLibraryView) target;
                libraryView.getClass();
                EditText editText = (EditText) anchor;
                editText.setText("");
                libraryView.hideKeyboard(editText);
                return ;
            }
            case 4: {
                GameLibraryView libraryView = (GameLibraryView) target;
                String platform = (String) anchor;
                // The platform string is stored under the "platform" key before the tabs are
                // rebuilt and the list refreshed, so both of them read the new choice.
                GameLibraryView.prefs(libraryView.game).edit().putString("platform", platform).apply();
                libraryView.rebuildTabs();
                libraryView.refresh();
                return ;
            }
            default: {
                CardContainer cardContainer = (CardContainer) target;
                ViewParent parent = cardContainer.getParent();
                // A card inside an ItemRow leaves the tap to that row instead of starting a game.
                if (parent instanceof ItemRow) {
                    ((ItemRow) parent).onTap();
                    return ;
                } else {
                    GameLibraryView libraryView = cardContainer.owner;
                    GameCoverView coverView = (GameCoverView) anchor;
                    int gameId;
                    // With no cover view, startGame receives a null view and the id -1.
                    if (coverView == null) {
                        gameId = -1;
                    } else {
                        gameId = coverView.gameId;
                    }
                    libraryView.startGame(coverView, gameId);
                    return ;
                }
            }
        }
    }
}
