/*
 * Draws the game pad and turns touches into a key mask that the game reads from padBits, or, in
 * the editor, lets the user select and drag keys that saveLayout then stores as JSON per
 * orientation. The constructor picks the orientation, then loadLayout builds the keys list, whose
 * entries 0..9 must hold codes 0..9 in order because drawing, hit testing and updateMask index it
 * directly. In play, onTouchEvent maps each pointer to a key index in pointers, then updateDpad
 * derives dpadBits and updateMask folds dpadBits and the held keys into padBits, calling
 * game.updateCheatMask on a change. Hit statistics are counted per key code while playing and
 * saved every ten presses, on detach and before an orientation switch.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.goose.soulgold.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-screen game pad. In play mode it turns touches into the key mask in padBits; in edit mode
 * (the layout editor) keys are selected with a tap and moved by dragging.
 * Keys 0..3 are the d-pad directions and always share one centre and size; 4..9 are A, B, L, R,
 * SELECT, START; later entries are user keys (turbo copies of 4..9, functions 10 and 11, combos
 * with code 12). KeyEntry.sizePercent is the size and alphaPercent the alpha, both in percent.
 * Positions are fractions of the view size, and the saved layout is a JSON string under
 * prefKey("padLayout").
 */
public final class TouchPadView extends View {
    /** Key names by key code: d-pad directions, A B L R SELECT START, then functions 10 and 11. */
    public static final String[] keyLabels = {"上", "下", "左", "右", "A 键", "B 键", "L 键", "R 键", "SELECT", "START", "快进", "回溯"};
    /** Key codes offered by the combo dialog, row by row. */
    public static final int[] keyOrder = {4, 5, 6, 7, 0, 1, 2, 3, 8, 9};
    /** The same array: selected[j] of the combo dialog stands for COMBO_KEYS[j]. */
    public static final int[] COMBO_KEYS = keyOrder;
    /**
     * Bit of each key code (0..9) in the key mask, in hardware key order: A 0, B 1, SELECT 2,
     * START 3, right 4, left 5, up 6, down 7, R 8, L 9.
     */
    public static final int[] KEY_BITS = {6, 7, 5, 4, 0, 1, 9, 8, 2, 3};
    /**
     * Indexed by the dpadStyle value: 0 draws the cross, 1 the disc.
     */
    public static final String[] dpadModeNames = {"十字键", "圆盘"};
    /**
     * Indexed by the abStyle value: 0 round keys, 1 squared corners, 2 outline only.
     */
    public static final String[] abModeNames = {"圆形按键", "方形按键", "仅轮廓"};
    /**
     * When set, decides which orientation layout a new pad loads (true = portrait), instead of
     * game.isPortrait(). The launch preview sets it while it draws a pad.
     */
    public static Boolean portraitOverride;

    /** dragKey values for the d-pad group and the three overlay keys. */
    private static final int DRAG_DPAD = -4;
    private static final int DRAG_SPEED = -2;
    private static final int DRAG_REWIND = -3;
    private static final int DRAG_MENU = -5;
    /** hitStats bucket of the whole d-pad. */
    private static final int DPAD_BUCKET = -10;

    public final Game game;
    public final boolean editMode;
    public final ArrayList<KeyEntry> keys = new ArrayList<>();
    /**
     * The three overlay keys are not in keys; their positions place the in-game overlays through
     * layoutOverlays, and the editor draws and drags them.
     */
    public KeyEntry speedKey;
    public KeyEntry rewindKey;
    public KeyEntry menuKey;
    /** Selected key in the editor: index into keys, DRAG_DPAD, an overlay key id, or -1. */
    public int dragKey = -1;
    /** Key code (or DPAD_BUCKET) whose touch zone is drawn dashed; Integer.MIN_VALUE for none. */
    public int highlightedKey = Integer.MIN_VALUE;
    /**
     * Draws every key's touch zone; read from the "showHitZones" setting at construction.
     */
    public boolean showHitZones;
    public boolean snapToGrid;
    /**
     * Chooses which saved layout and hit stats prefKey addresses; set at construction and changed
     * only in loadLayout.
     */
    public boolean portrait;
    /** Key code (or DPAD_BUCKET) → [clean hits, off-centre presses, Σdx, Σdy] (fractions of the pad). */
    public final HashMap<Integer, float[]> hitStats = new HashMap<>();
    /** Current key mask of the touches; Game ORs it into the mask the core reads. */
    public int padBits;

    /**
     * When true, the d-pad reports eight directions, so a diagonal press sets two direction bits.
     */
    private boolean diagonal;
    private int dpadStyle;
    private int abStyle;

    // Touch state: pointer id → index into keys (0 = d-pad), or -1 for a touch on no key.
    public final HashMap<Integer, Integer> pointers = new HashMap<>();
    /**
     * Bit n set means d-pad code n is held (1 up, 2 down, 4 left, 8 right); updateMask maps these
     * bits through KEY_BITS.
     */
    public int dpadBits;
    /**
     * Flips on each turboTick; turbo keys add their bit to padBits only while it is true.
     */
    private boolean turboPhase;
    /**
     * Set while a code-10 key is held so that the fast-forward state is switched off exactly once
     * on release or in releaseAll.
     */
    public boolean fastForwardHeld;
    /**
     * Presses counted since hit stats were last saved; recordHit saves once it reaches ten.
     */
    private int unsavedHits;
    /**
     * Pointer id of the finger that started the current editor drag; later fingers are ignored.
     */
    private int dragPointerId = -1;
    /**
     * Offset from the key centre to where the finger grabbed it, so a drag does not snap the key's
     * centre under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Shared by every draw routine, each of which resets the style, colour and path effect it
     * needs before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Repeats while a turbo key is held: every turboDelay() ms the phase flips and the mask is
     * rebuilt, so the bit is on for one delay and off for the next.
     */
    private final Runnable turboTick = new Runnable() {
        @Override
        public void run() {
            turboPhase = !turboPhase;
            updateMask();
            // Stops rescheduling itself once no held key is a turbo key, so releasing the last one
            // ends the loop.
            if (hasTurboPressed()) postDelayed(this, turboDelay());
        }
    };

    /**
     * editMode selects the editor's touch and drawing paths; it is fixed for the life of the view.
     */
    public TouchPadView(Game game, boolean editMode) {
        super(game);
        this.game = game;
        this.editMode = editMode;
        // Set before loadHitStats and loadLayout, since both read preferences through prefKey.
        portrait = portraitOverride != null ? portraitOverride : game.isPortrait();
        showHitZones = game.settings.getBoolean("showHitZones", false);
        loadHitStats();
        loadLayout();
    }

    /**
     * Lightens (amount &gt; 0, toward white) or darkens (amount &lt; 0, toward black) each RGB
     * channel by that fraction; alpha is kept and 0 returns the colour unchanged.
     */
    public static int shadeColor(int color, float amount) {
        // Example: channel 100 with amount 0.5 gives 100 + 155 × 0.5 = 177.5, rounded to 178; with
        // amount -0.35 it gives 100 × 0.65 = 65.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (amount < 0f) {
            // Amounts below -1 are clamped, so -1 and lower turn every channel black.
            float f = 1f + Math.max(-1f, amount);
            r = Math.round(r * f);
            g = Math.round(g * f);
            b = Math.round(b * f);
        } else if (amount > 0f) {
            // Amounts above 1 are clamped, so 1 and higher turn every channel white.
            float f = Math.min(1f, amount);
            r = Math.round(r + (255 - r) * f);
            g = Math.round(g + (255 - g) * f);
            b = Math.round(b + (255 - b) * f);
        }
        return Color.argb(Color.alpha(color), clamp255(r), clamp255(g), clamp255(b));
    }

    /**
     * Clamps a channel to 0..255 before Color.argb packs it.
     */
    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * A stored value outside 0..1 falls back to the cross style, 0.
     */
    public static int readDpadStyle(SharedPreferences prefs) {
        int v = prefs.getInt("dpadStyle", 0);
        return v >= 0 && v < dpadModeNames.length ? v : 0;
    }

    /**
     * A stored value outside 0..2 falls back to round keys, 0.
     */
    public static int readAbStyle(SharedPreferences prefs) {
        int v = prefs.getInt("abStyle", 0);
        return v >= 0 && v < abModeNames.length ? v : 0;
    }

    /** The chosen layout preset (CheatUtils.layoutNames index), -1 for a custom layout. */
    public static int layoutOf(SharedPreferences prefs) {
        return prefs.getInt("layoutPreset", -1);
    }

    /** Per-orientation preference key: the portrait layout has its own copy. */
    public String prefKey(String name) {
        // Example: "padLayout" becomes "padLayout.portrait" in portrait and stays "padLayout" in
        // landscape.
        return portrait ? name + ".portrait" : name;
    }

    // ---------------------------------------------------------------------------------------
    // Layout

    /** Rebuilds the keys from the saved layout (or the default one) and re-reads the pad options. */
    public void loadLayout() {
        // The override wins; otherwise the editor keeps the orientation it already has and a play
        // pad follows the game's current orientation.
        boolean nowPortrait = portraitOverride != null ? portraitOverride : editMode ? portrait : game.isPortrait();
        if (nowPortrait != portrait) {
            // Hit stats are kept per orientation too.
            saveHitStatsIfDirty();
            portrait = nowPortrait;
            hitStats.clear();
            loadHitStats();
        }
        diagonal = game.settings.getBoolean("diagonal", true);
        dpadStyle = readDpadStyle(game.settings);
        abStyle = readAbStyle(game.settings);
        // Done before keys are cleared because pointers holds indices into keys and turbo, fast
        // forward and padBits depend on them.
        releaseAll();
        keys.clear();
        speedKey = null;
        rewindKey = null;
        menuKey = null;
        String saved = game.settings.getString(prefKey("padLayout"), null);
        // A missing, empty or unparsable layout replaces any partly read keys with the default
        // layout for the current orientation.
        if (saved == null || saved.isEmpty() || !parseLayout(saved)) {
            keys.clear();
            defaultLayout();
        }
        // An editor selection that pointed past the end of the new list is dropped; negative ids
        // for the d-pad and overlay keys stay valid.
        if (dragKey >= keys.size()) dragKey = -1;
        // Before the first measure the width is 0 and keyBounds would give zero-size rectangles,
        // so onSizeChanged places the overlays later.
        if (getWidth() > 0) layoutOverlays();
        invalidate();
    }

    /**
     * Each entry of "keys" is an array of code, turbo flag (non-zero means true), x, y, size
     * percent, alpha percent and combo mask, the order saveLayout writes.
     */
    private boolean parseLayout(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray list = root.getJSONArray("keys");
            for (int i = 0; i < list.length(); i++) {
                JSONArray a = list.getJSONArray(i);
                KeyEntry k = new KeyEntry(a.getInt(0), a.getInt(1) != 0, (float) a.getDouble(2), (float) a.getDouble(3));
                k.sizePercent = a.getInt(4);
                k.alphaPercent = a.getInt(5);
                k.comboMask = a.getInt(6);
                keys.add(k);
            }
            // The ten built-in keys must be there, in code order.
            if (keys.size() < 10) return false;
            for (int i = 0; i < 10; i++) {
                if (keys.get(i).code != i) return false;
            }
            // Overlay keys missing from the saved JSON keep their default positions, so layouts
            // saved without them still load.
            KeyEntry[] defaults = defaultSpecialKeys();
            speedKey = readSpecial(root.optJSONArray("speed"), defaults[0]);
            rewindKey = readSpecial(root.optJSONArray("rewind"), defaults[1]);
            menuKey = readSpecial(root.optJSONArray("menu"), defaults[2]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The saved array holds x, y, size and alpha; the code comes from the fallback so each overlay
     * key keeps its drag id.
     */
    private static KeyEntry readSpecial(JSONArray a, KeyEntry fallback) throws org.json.JSONException {
        if (a == null) return fallback;
        KeyEntry k = new KeyEntry(fallback.code, false, (float) a.getDouble(0), (float) a.getDouble(1));
        k.sizePercent = a.getInt(2);
        k.alphaPercent = a.getInt(3);
        return k;
    }

    /** Writes the current keys to prefKey("padLayout"). */
    public void saveLayout() {
        try {
            JSONObject root = new JSONObject();
            // parseLayout does not read "version".
            root.put("version", 1);
            JSONArray list = new JSONArray();
            for (KeyEntry k : keys) {
                // The turbo flag is stored as 1 or 0 and positions as doubles, matching the reads
                // in parseLayout.
                list.put(new JSONArray().put(k.code).put(k.turbo ? 1 : 0).put((double) k.posX).put((double) k.posY)
                        .put(k.sizePercent).put(k.alphaPercent).put(k.comboMask));
            }
            root.put("keys", list);
            root.put("speed", specialJson(speedKey));
            root.put("rewind", specialJson(rewindKey));
            root.put("menu", specialJson(menuKey));
            SharedPreferences.Editor editor = game.settings.edit();
            editor.putString(prefKey("padLayout"), root.toString());
            // apply() writes asynchronously; JSON errors are swallowed and leave the stored layout
            // as it was.
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    private static JSONArray specialJson(KeyEntry k) throws org.json.JSONException {
        return new JSONArray().put((double) k.posX).put((double) k.posY).put(k.sizePercent).put(k.alphaPercent);
    }

    /**
     * pos[0] is the shared d-pad centre and pos[1]..pos[6] are codes 4..9, hence the index code -
     * 3 below; for example code 4 (A) reads pos[1].
     */
    private void defaultLayout() {
        float[][] pos = portrait
                ? new float[][]{{0.24f, 0.70f}, {0.84f, 0.66f}, {0.64f, 0.74f}, {0.12f, 0.52f}, {0.88f, 0.52f}, {0.38f, 0.88f}, {0.62f, 0.88f}}
                : new float[][]{{0.14f, 0.60f}, {0.91f, 0.56f}, {0.81f, 0.70f}, {0.07f, 0.12f}, {0.93f, 0.12f}, {0.44f, 0.94f}, {0.56f, 0.94f}};
        // All four direction entries get the same centre, keeping the rule that codes 0..3 move
        // together.
        for (int i = 0; i < 4; i++) {
            keys.add(new KeyEntry(i, false, pos[0][0], pos[0][1]));
        }
        for (int code = 4; code < 10; code++) {
            keys.add(new KeyEntry(code, false, pos[code - 3][0], pos[code - 3][1]));
        }
        KeyEntry[] specials = defaultSpecialKeys();
        speedKey = specials[0];
        rewindKey = specials[1];
        menuKey = specials[2];
    }

    private KeyEntry[] defaultSpecialKeys() {
        // The index of a special key is its dragKey id.
        return portrait
                ? new KeyEntry[]{new KeyEntry(DRAG_SPEED, false, 0.5f, 0.96f), new KeyEntry(DRAG_REWIND, false, 0.36f, 0.52f), new KeyEntry(DRAG_MENU, false, 0.64f, 0.52f)}
                : new KeyEntry[]{new KeyEntry(DRAG_SPEED, false, 0.14f, 0.90f), new KeyEntry(DRAG_REWIND, false, 0.06f, 0.30f), new KeyEntry(DRAG_MENU, false, 0.94f, 0.30f)};
    }

    /** Key for an editor selection: an index into keys, the d-pad group or an overlay key. */
    public KeyEntry keyById(int id) {
        // A non-negative id is a plain index; one past the end yields null, which editTouch treats
        // as nothing selected.
        if (id >= 0) return id < keys.size() ? keys.get(id) : null;
        switch (id) {
            case DRAG_DPAD:
                // The d-pad group is represented by entry 0, since entries 0..3 share one position
                // and size.
                return keys.get(0);
            case DRAG_SPEED:
                return speedKey;
            case DRAG_REWIND:
                return rewindKey;
            case DRAG_MENU:
                return menuKey;
            default:
                return null;
        }
    }

    /** Drawn rectangle of a key in view pixels: centred on its position, scaled by its size %. */
    public RectF keyBounds(KeyEntry k) {
        // Sizes below are in dp and are converted to pixels through the density.
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();
        // Keys shrink on views shorter than 360 dp, such as small previews.
        float scale = d;
        // Example: density 2 on a 1080 × 720 px view gives min(1, 720 / 720) = 1, so scale stays
        // 2; on a 360 px preview it becomes 2 × 0.5 = 1.
        if (w > 0 && h > 0) scale = d * Math.min(1f, Math.min(w, h) / (360f * d));
        float bw;
        float bh;
        // The overlay keys are matched by identity first, because their codes are negative drag
        // ids rather than key codes.
        if (k == speedKey) {
            bw = 190f;
            bh = 40f;
        } else if (k == rewindKey || k == menuKey) {
            bw = bh = 52f;
        } else if (k.code >= 0 && k.code < 4) {
            bw = bh = 150f;
        } else if (k.code == 4 || k.code == 5) {
            bw = bh = 68f;
        } else if (k.code == 6 || k.code == 7) {
            bw = 96f;
            bh = 44f;
        } else if (k.code == 8 || k.code == 9) {
            bw = 72f;
            bh = 30f;
        } else {
            bw = bh = 60f;
        }
        // Example: an A key (68 dp) at 100% on scale 2 is 136 px square; at 50% it is 68 px.
        float size = k.sizePercent / 100f * scale;
        bw *= size;
        bh *= size;
        // Positions are fractions of the view, so a key at 0.5, 0.5 stays centred whatever the
        // view size.
        float cx = k.posX * w;
        float cy = k.posY * h;
        return new RectF(cx - bw / 2f, cy - bh / 2f, cx + bw / 2f, cy + bh / 2f);
    }

    /** Touch zone of a key: the drawn rectangle grown by 30% of its shorter side. */
    private RectF zoneBounds(KeyEntry k) {
        RectF r = keyBounds(k);
        // The margin is the larger of 8 dp and 30% of the shorter side; a 136 px key at density 2
        // grows by 40.8 px on each side, not 16 px.
        float grow = Math.max(getResources().getDisplayMetrics().density * 8f, Math.min(r.width(), r.height()) * 0.3f);
        r.inset(-grow, -grow);
        return r;
    }

    /**
     * Places the in-game overlays that share the pad's FrameLayout (the SpeedSlider and the
     * "回溯" / "游戏菜单" SpringButtons) on the speed, rewind and menu keys, with the keys' alpha
     * times the button opacity setting.
     */
    public void layoutOverlays() {
        // Only a sized play pad inside a ViewGroup positions overlays; the editor draws the
        // overlay keys itself.
        if (editMode || !(getParent() instanceof ViewGroup) || getWidth() <= 0) return;
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            KeyEntry k = null;
            if (child instanceof SpeedSlider) {
                k = speedKey;
            } else if (child instanceof SpringButton) {
                CharSequence desc = child.getContentDescription();
                // SpringButtons are told apart only by their content description; any other
                // description leaves k null and the child untouched.
                if ("回溯".contentEquals(desc == null ? "" : desc)) k = rewindKey;
                else if ("游戏菜单".contentEquals(desc == null ? "" : desc)) k = menuKey;
            }
            if (k == null || !(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) continue;
            RectF r = keyBounds(k);
            // Key rectangles are in this view's coordinates, so the view's own offset is added to
            // get margins in the shared parent.
            int left = Math.round(r.left) + getLeft();
            int top = Math.round(r.top) + getTop();
            int width = Math.max(1, Math.round(r.width()));
            int height = Math.max(1, Math.round(r.height()));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            // setLayoutParams requests a new layout, so it is only called when a size, margin or
            // gravity actually differs.
            if (lp.width != width || lp.height != height || lp.leftMargin != left || lp.topMargin != top || lp.gravity != (android.view.Gravity.TOP | android.view.Gravity.LEFT)) {
                lp.width = width;
                lp.height = height;
                lp.leftMargin = left;
                lp.topMargin = top;
                lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
                child.setLayoutParams(lp);
            }
            // Example: a key alpha of 80% with button opacity 50 gives 0.8 × 0.5 = 0.4; the result
            // is clamped to 0..1.
            child.setAlpha(Math.max(0f, Math.min(1f, k.alphaPercent / 100f * game.buttonOpacity / 100f)));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Moving the overlays changes layout params, so it runs after this layout pass.
        if (!editMode) post(new TaskRunnable(this, 0));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing first clears held keys, fast forward and padBits so nothing stays pressed in
        // the game after the pad leaves the screen.
        releaseAll();
        saveHitStatsIfDirty();
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------------------------------
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until the view is at least 4 px each way and the ten built-in keys
        // exist, which the key lookups below need.
        if (w < 4 || h < 4 || keys.size() < 10) return;
        float d = getResources().getDisplayMetrics().density;
        // Drawing order sets stacking: grid and zones lie under the keys, and the editor's overlay
        // keys and selection ring are drawn on top.
        if (editMode && snapToGrid) drawGrid(canvas, w, h, d);
        if (showHitZones) drawZones(canvas, d);
        // Indexed like keys; only entries 4 and up are used below, since the d-pad lights from
        // dpadBits instead.
        boolean[] pressed = pressedKeys();
        drawDpad(canvas, d);
        // Entries 1..3 are skipped here because drawDpad draws all four directions from entry 0.
        for (int i = 4; i < keys.size(); i++) {
            drawKey(canvas, keys.get(i), pressed[i], d);
        }
        if (editMode) {
            drawSpecial(canvas, speedKey, "快进档位", DRAG_SPEED, d);
            drawSpecial(canvas, rewindKey, "⟲", DRAG_REWIND, d);
            drawSpecial(canvas, menuKey, "☰", DRAG_MENU, d);
            // The d-pad selection is an oval around entry 0; other keys get an oval or a pill
            // according to isRound.
            if (dragKey == DRAG_DPAD) drawSelection(canvas, keyBounds(keys.get(0)), true, d);
            else if (dragKey >= 4 && dragKey < keys.size()) {
                KeyEntry k = keys.get(dragKey);
                drawSelection(canvas, keyBounds(k), isRound(k), d);
            }
        }
    }

    private void drawGrid(Canvas canvas, int w, int h, float d) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(Math.max(1f, d * 0.5f));
        paint.setColor(0x26FFFFFF);
        // Nineteen lines each way mark the twentieths that editTouch snaps to.
        for (int i = 1; i < 20; i++) {
            canvas.drawLine(w * i / 20f, 0, w * i / 20f, h, paint);
            canvas.drawLine(0, h * i / 20f, w, h * i / 20f, paint);
        }
    }

    private void drawZones(Canvas canvas, float d) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, d));
        for (int i = 0; i < keys.size(); i++) {
            // Entries 1..3 share entry 0's zone, so drawing them would only repeat it.
            if (i > 0 && i < 4) continue;
            KeyEntry k = keys.get(i);
            int code = i == 0 ? DPAD_BUCKET : k.code;
            // Several keys can share a code (turbo copies carry the code of 4..9), so besides the
            // d-pad only the key CheatUtils.findKey returns for that code is dashed.
            boolean highlighted = code == highlightedKey && (i == 0 || CheatUtils.findKey(this, code) == k);
            RectF zone = zoneBounds(k);
            if (highlighted) {
                paint.setColor(0xFFF2A33A);
                paint.setPathEffect(new DashPathEffect(new float[]{6f * d, 4f * d}, 0f));
            } else {
                paint.setColor(0x5966D9FF);
                paint.setPathEffect(null);
            }
            // The d-pad zone is an oval because hitKey accepts only points inside the ellipse of
            // that zone.
            if (i == 0) canvas.drawOval(zone, paint);
            else canvas.drawRoundRect(zone, 8f * d, 8f * d, paint);
        }
        paint.setPathEffect(null);
    }

    private boolean isRound(KeyEntry k) {
        // True for the d-pad codes, A and B, and for codes 10 and up (functions and combos); L, R,
        // SELECT and START are drawn as pills.
        return k.code < 6 || k.code > 9;
    }

    private float alphaOf(KeyEntry k) {
        float a = k.alphaPercent / 100f;
        // The editor ignores the global opacity setting and keeps faint keys visible.
        if (editMode) return Math.max(0.3f, a);
        // Play mode multiplies by the global opacity clamped to 0..100; for example 80% with
        // opacity 50 gives 0.4, and opacity 0 hides every key.
        return a * Math.max(0, Math.min(100, game.buttonOpacity)) / 100f;
    }

    private static int withAlpha(int color, float alpha) {
        // Scales the colour's own alpha rather than replacing it: 0xCC (204) at alpha 0.5 becomes
        // 102.
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private void drawDpad(Canvas canvas, float d) {
        KeyEntry k = keys.get(0);
        float alpha = alphaOf(k);
        // A fully transparent d-pad is skipped, but its touch zone still works.
        if (alpha <= 0f) return;
        RectF r = keyBounds(k);
        float cx = r.centerX();
        float cy = r.centerY();
        // The d-pad bounds are square (150 × 150 dp scaled), so half the width is the radius in
        // both directions.
        float radius = r.width() / 2f;
        // Fill colours are ARGB with a partly transparent alpha, further scaled by withAlpha.
        int base = 0xCC2C3642;
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        // Any dpadStyle other than 1 draws the cross.
        if (dpadStyle == 1) {
            // Disc: a round plate with the pressed direction lit.
            paint.setColor(withAlpha(base, alpha));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(withAlpha(shadeColor(base, 0.2f), alpha));
            canvas.drawCircle(cx, cy, radius * 0.32f, paint);
        } else {
            // Cross: two bars a third of the pad wide.
            float arm = radius / 3f;
            paint.setColor(withAlpha(base, alpha));
            // Corner radius is 35% of the half bar width, giving both bars rounded ends.
            canvas.drawRoundRect(cx - radius, cy - arm, cx + radius, cy + arm, arm * 0.35f, arm * 0.35f, paint);
            canvas.drawRoundRect(cx - arm, cy - radius, cx + arm, cy + radius, arm * 0.35f, arm * 0.35f, paint);
        }
        // Direction marks; lit ones are pressed.
        float[][] dirs = {{0f, -1f}, {0f, 1f}, {-1f, 0f}, {1f, 0f}};
        // dirs is ordered by code, so dirs[code] points up, down, left or right in screen
        // coordinates, where y grows downward.
        for (int code = 0; code < 4; code++) {
            // The mark lights when that code's bit is set in dpadBits, which updateDpad maintains.
            boolean on = (dpadBits & (1 << code)) != 0;
            // Each mark sits at 68% of the radius from the centre, toward its direction.
            float mx = cx + dirs[code][0] * radius * 0.68f;
            float my = cy + dirs[code][1] * radius * 0.68f;
            float s = radius * 0.14f;
            Path p = new Path();
            // The triangle tip points outward s past the mark centre; the base lies 0.6 s inward
            // and spans s on each side across the direction.
            p.moveTo(mx + dirs[code][0] * s, my + dirs[code][1] * s);
            p.lineTo(mx - dirs[code][0] * s * 0.6f + dirs[code][1] * s, my - dirs[code][1] * s * 0.6f + dirs[code][0] * s);
            p.lineTo(mx - dirs[code][0] * s * 0.6f - dirs[code][1] * s, my - dirs[code][1] * s * 0.6f - dirs[code][0] * s);
            p.close();
            paint.setColor(withAlpha(on ? 0xFFF2A33A : 0xB3F3EFE4, alpha));
            canvas.drawPath(p, paint);
        }
    }

    /**
     * pressed comes from pressedKeys, so a key shows as pressed while any pointer is mapped to its
     * index.
     */
    private void drawKey(Canvas canvas, KeyEntry k, boolean pressed, float d) {
        float alpha = alphaOf(k);
        if (alpha <= 0f) return;
        RectF r = keyBounds(k);
        // A and B have their own base colours; every other key, including turbo copies, uses the
        // d-pad grey unless it is a combo.
        int base = k.code == 4 ? 0xCC7A3444 : k.code == 5 ? 0xCC3C4F7A : 0xCC2C3642;
        if (k.code == 12) base = 0xCC4F3C7A;
        // Pressing darkens the fill by 35%, e.g. a channel of 0x7A (122) becomes 79.
        int fill = pressed ? shadeColor(base, -0.35f) : base;
        paint.setPathEffect(null);
        boolean round = isRound(k);
        // Round keys get a full radius (a circle or pill) or 22% of the shorter side in style 1;
        // pill keys always use half their height.
        float corner = round ? (abStyle == 1 ? Math.min(r.width(), r.height()) * 0.22f : Math.min(r.width(), r.height()) / 2f) : r.height() / 2f;
        // Style 2 draws only the outline, highlighted while pressed; the other styles fill and
        // then stroke a rim 30% lighter.
        if (abStyle == 2) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, 2f * d));
            paint.setColor(withAlpha(pressed ? 0xFFF2A33A : 0xE6F3EFE4, alpha));
            canvas.drawRoundRect(r, corner, corner, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(fill, alpha));
            canvas.drawRoundRect(r, corner, corner, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, d));
            paint.setColor(withAlpha(shadeColor(fill, 0.3f), alpha));
            canvas.drawRoundRect(r, corner, corner, paint);
        }
        if (k.turbo) {
            // Turbo keys get a dashed inner ring.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, d));
            paint.setPathEffect(new DashPathEffect(new float[]{3f * d, 3f * d}, 0f));
            paint.setColor(withAlpha(0xFFF2A33A, alpha));
            RectF inner = new RectF(r);
            inner.inset(3f * d, 3f * d);
            canvas.drawRoundRect(inner, Math.max(0f, corner - 3f * d), Math.max(0f, corner - 3f * d), paint);
            paint.setPathEffect(null);
        }
        String label = labelOf(k);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // The size fits the label both ways: 42% of the height, or 80% of the width divided by the
        // character count and scaled by 1.6; at least 6 dp.
        float textSize = Math.min(r.height() * 0.42f, r.width() * 0.8f / Math.max(1, label.length()) * 1.6f);
        paint.setTextSize(Math.max(6f * d, textSize));
        paint.setColor(withAlpha(0xFFF3EFE4, alpha));
        // Subtracting half of descent + ascent centres the text vertically, since ascent is
        // negative.
        canvas.drawText(label, r.centerX(), r.centerY() - (paint.descent() + paint.ascent()) / 2f, paint);
        if (k.turbo) {
            // The small turbo marker sits 10% of the height above the key's bottom edge.
            paint.setTextSize(Math.max(5f * d, r.height() * 0.2f));
            paint.setColor(withAlpha(0xFFF2A33A, alpha));
            canvas.drawText("连", r.centerX(), r.bottom - r.height() * 0.1f, paint);
        }
        paint.setFakeBoldText(false);
    }

    /**
     * Combo masks use the same bit layout as padBits, which is why updateMask can OR them in
     * directly.
     */
    private String labelOf(KeyEntry k) {
        if (k.code == 12) {
            // Combo keys show the keys in their mask, e.g. "A+B".
            StringBuilder sb = new StringBuilder();
            // Walking keyOrder fixes the label order regardless of bit order: mask 0x41 (bits 0
            // and 6) lists A first, then up, as "A+上".
            for (int code : keyOrder) {
                if ((k.comboMask & (1 << KEY_BITS[code])) != 0) {
                    if (sb.length() > 0) sb.append('+');
                    sb.append(shortLabel(code));
                }
            }
            // A combo with an empty mask is labelled "组合".
            return sb.length() > 0 ? sb.toString() : "组合";
        }
        return shortLabel(k.code);
    }

    private static String shortLabel(int code) {
        if (code < 0 || code >= keyLabels.length) return "?";
        String s = keyLabels[code];
        // Strips the trailing two characters " 键", so "A 键" shows as "A" while "SELECT" stays
        // whole; codes outside keyLabels show "?".
        return s.endsWith(" 键") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Only called in the editor, where alphaOf keeps at least 30% alpha so the overlay
     * placeholders stay visible.
     */
    private void drawSpecial(Canvas canvas, KeyEntry k, String label, int id, float d) {
        RectF r = keyBounds(k);
        float alpha = alphaOf(k);
        float corner = Math.min(r.width(), r.height()) / 2f;
        // The dashed outline marks these as placeholders for overlay views rather than pad keys.
        paint.setPathEffect(new DashPathEffect(new float[]{5f * d, 4f * d}, 0f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, 1.5f * d));
        paint.setColor(withAlpha(0xFFF3EFE4, alpha));
        canvas.drawRoundRect(r, corner, corner, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(0x662C3642, alpha));
        canvas.drawRoundRect(r, corner, corner, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(6f * d, Math.min(r.height() * 0.45f, 14f * d)));
        paint.setColor(withAlpha(0xFFF3EFE4, alpha));
        canvas.drawText(label, r.centerX(), r.centerY() - (paint.descent() + paint.ascent()) / 2f, paint);
        // The selection ring is drawn here because onDraw only rings the d-pad and entries 4 and
        // up.
        if (dragKey == id) drawSelection(canvas, r, false, d);
    }

    private void drawSelection(Canvas canvas, RectF r, boolean oval, float d) {
        RectF s = new RectF(r);
        // The ring sits 4 dp outside the key so it does not cover the key's own outline.
        s.inset(-4f * d, -4f * d);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * d);
        paint.setColor(0xFFF2A33A);
        if (oval) canvas.drawOval(s, paint);
        else canvas.drawRoundRect(s, Math.min(s.width(), s.height()) / 2f, Math.min(s.width(), s.height()) / 2f, paint);
    }

    // ---------------------------------------------------------------------------------------
    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed even when ignored, so the pad keeps receiving the rest of the
        // gesture.
        if (keys.size() < 10 || getWidth() <= 0) return true;
        if (editMode) {
            editTouch(event);
            return true;
        }
        // getActionIndex is only meaningful for down and up actions; the move branch walks every
        // pointer instead.
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int id = event.getPointerId(pointerIndex);
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // A touch outside every zone maps to -1 and is still stored, so the finger can
                // later slide onto a key.
                int key = hitKey(x, y);
                pointers.put(id, key);
                // Only real key hits count toward hit stats and fire press effects.
                if (key >= 0) {
                    recordHit(key, x, y);
                    onKeyPressed(key, x, y);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    Integer current = pointers.get(id);
                    if (current == null) continue;
                    float x = event.getX(i);
                    float y = event.getY(i);
                    // Index 0 here is the d-pad: its direction comes from the finger position in
                    // updateDpad, not from which zone the finger is over.
                    if (current == 0) {
                        // A finger that started on the d-pad keeps steering it.
                        continue;
                    }
                    // Example: a finger on A (index 4) moving into the B zone maps to index 5; A
                    // is released, B pressed, and the view redrawn.
                    int key = hitKey(x, y);
                    if (key != current) {
                        // Sliding onto another key presses it.
                        pointers.put(id, key);
                        // The pointer's entry is replaced before the release so isCodeHeld no
                        // longer sees the old key.
                        if (current >= 0) onKeyReleased(current);
                        if (key >= 0) onKeyPressed(key, x, y);
                        invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // The lifted pointer is removed before updateDpad runs, so it no longer counts
                // toward the d-pad.
                Integer key = pointers.remove(event.getPointerId(pointerIndex));
                if (key != null && key >= 0) onKeyReleased(key);
                break;
            }
            // A cancelled gesture drops every pointer at once.
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
            default:
                break;
        }
        // updateDpad must run first because updateMask reads dpadBits.
        updateDpad(event);
        updateMask();
        // Moves redraw only when something changed, which the move branch and updateDpad handle
        // themselves.
        if (action != MotionEvent.ACTION_MOVE) invalidate();
        return true;
    }

    /** Index of the key whose touch zone holds (x, y), nearest centre first; 0 is the d-pad. */
    private int hitKey(float x, float y) {
        // Zones can overlap; the key whose centre is nearest, measured in units of its own zone
        // half-size, wins.
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < keys.size(); i++) {
            // Directions 1..3 share entry 0, which stands for the whole d-pad.
            if (i > 0 && i < 4) continue;
            KeyEntry k = keys.get(i);
            RectF zone = zoneBounds(k);
            if (!zone.contains(x, y)) continue;
            // Normalising by the zone's half-size makes distance 1 its edge, so small and large
            // keys compare fairly.
            float nx = (x - zone.centerX()) / (zone.width() / 2f);
            float ny = (y - zone.centerY()) / (zone.height() / 2f);
            float dist = nx * nx + ny * ny;
            // The d-pad accepts only points inside the ellipse of its zone, not the zone's
            // corners.
            if (i == 0 && dist > 1f) continue;
            // Strict comparison keeps the earlier index on a tie, so the d-pad wins an exact tie
            // over later keys.
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    private void recordHit(int key, float x, float y) {
        KeyEntry k = keys.get(key);
        // The d-pad is counted under DPAD_BUCKET; other keys by code, so keys sharing a code share
        // one bucket.
        int code = key == 0 ? DPAD_BUCKET : k.code;
        RectF r = keyBounds(k);
        float[] stats = hitStats.get(code);
        if (stats == null) {
            stats = new float[4];
            hitStats.put(code, stats);
        }
        boolean clean;
        // The d-pad press is clean inside its drawn circle; other keys inside their drawn
        // rectangle, even when the touch zone was larger.
        if (key == 0) {
            float nx = (x - r.centerX()) / (r.width() / 2f);
            float ny = (y - r.centerY()) / (r.height() / 2f);
            clean = nx * nx + ny * ny <= 1f;
        } else {
            clean = r.contains(x, y);
        }
        if (clean) {
            stats[0] += 1f;
        } else {
            // Presses that miss the drawn key: where they land, as fractions of the pad.
            stats[1] += 1f;
            // Example: on a 1000 px wide pad, a press 30 px right of centre adds 0.03 to Σdx.
            stats[2] += (x - r.centerX()) / getWidth();
            stats[3] += (y - r.centerY()) / getHeight();
        }
        // Saving every ten presses bounds the work lost if the process ends before detach.
        if (++unsavedHits >= 10) saveHitStatsIfDirty();
    }

    /**
     * key is an index into keys, not a code; the entry's code decides the action.
     */
    private void onKeyPressed(int key, float x, float y) {
        // The d-pad buzzes when a direction comes on (updateDpad).
        if (key != 0) game.vibrate();
        KeyEntry k = keys.get(key);
        // Code 10 holds fast forward while pressed; onKeyReleased turns it off.
        if (k.code == 10) {
            fastForwardHeld = true;
            game.setFastForward(true);
        } else if (k.code == 11) {
            // Code 11 runs a game action once per press; holding it does nothing further.
            new GameActionTask(game, 6).run();
        } else if (k.turbo) {
            // Restarting the loop keeps a single pending tick when a second turbo key is pressed.
            removeCallbacks(turboTick);
            // Starting in the on phase makes the turbo bit register as soon as updateMask runs
            // after this press.
            turboPhase = true;
            postDelayed(turboTick, turboDelay());
        }
    }

    private void onKeyReleased(int key) {
        // Another finger still on a code-10 key keeps fast forward on; the released pointer has
        // already left or changed its entry in pointers.
        if (key < keys.size() && keys.get(key).code == 10 && fastForwardHeld && !isCodeHeld(10)) {
            fastForwardHeld = false;
            game.setFastForward(false);
        }
    }

    private boolean isCodeHeld(int code) {
        for (Integer key : pointers.values()) {
            if (key != null && key >= 0 && key < keys.size() && keys.get(key).code == code) return true;
        }
        return false;
    }

    /** Half a turbo period: the "连点间隔" setting (game.keyRepeatDelay), 34 ms when it is 0. */
    private int turboDelay() {
        return game.keyRepeatDelay > 0 ? game.keyRepeatDelay : 34;
    }

    /**
     * Only indices 4 and up can be turbo, since entries 0..3 are the d-pad.
     */
    private boolean hasTurboPressed() {
        for (Integer key : pointers.values()) {
            if (key != null && key >= 4 && key < keys.size() && keys.get(key).turbo) return true;
        }
        return false;
    }

    /** Direction bits (by code 0 up, 1 down, 2 left, 3 right) from the fingers on the d-pad. */
    private void updateDpad(MotionEvent event) {
        // Rebuilt from scratch on every event, so a finger leaving the d-pad clears its
        // directions.
        int bits = 0;
        // Direction is measured from the drawn d-pad centre, not from where the finger first
        // landed.
        RectF r = keyBounds(keys.get(0));
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            Integer key = pointers.get(id);
            // Only pointers that went down on the d-pad (index 0) steer it.
            if (key == null || key != 0) continue;
            int action = event.getActionMasked();
            // The pointer being lifted in this event is left out.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == event.getActionIndex()) {
                continue;
            }
            float dx = event.getX(i) - r.centerX();
            float dy = event.getY(i) - r.centerY();
            // A dead zone of 15% of the radius around the centre sets no direction.
            float dead = r.width() / 2f * 0.15f;
            if (dx * dx + dy * dy < dead * dead) continue;
            if (diagonal) {
                double angle = Math.toDegrees(Math.atan2(dy, dx));
                // Example: dx = 10, dy = -10 gives -45°, sector -1, which wraps to 7 and sets up
                // and right (bits 1 | 8 = 9).
                int sector = (int) Math.round(angle / 45.0);
                sector = ((sector % 8) + 8) % 8;
                // Sectors go clockwise from right (screen y points down).
                int[] sectorBits = {1 << 3, (1 << 3) | (1 << 1), 1 << 1, (1 << 1) | (1 << 2), 1 << 2, (1 << 2) | 1, 1, 1 | (1 << 3)};
                bits |= sectorBits[sector];
            } else if (Math.abs(dx) > Math.abs(dy)) {
                bits |= dx > 0 ? 1 << 3 : 1 << 2;
            } else {
                bits |= dy > 0 ? 1 << 1 : 1;
            }
        }
        if (bits != dpadBits) {
            // The buzz fires only when a new direction comes on, not when one goes off.
            if ((bits & ~dpadBits) != 0) game.vibrate();
            dpadBits = bits;
            invalidate();
        }
    }

    private boolean[] pressedKeys() {
        boolean[] pressed = new boolean[keys.size()];
        for (Integer key : pointers.values()) {
            if (key != null && key >= 0 && key < pressed.length) pressed[key] = true;
        }
        return pressed;
    }

    /** Recomputes padBits from the held keys and tells the game when it changed. */
    private void updateMask() {
        // mask uses hardware bit positions: d-pad up (code 0) becomes 1 << 6 = 64.
        int mask = 0;
        for (int code = 0; code < 4; code++) {
            if ((dpadBits & (1 << code)) != 0) mask |= 1 << KEY_BITS[code];
        }
        // Keys below index 4 are skipped because the d-pad already contributed through dpadBits.
        for (Integer key : pointers.values()) {
            if (key == null || key < 4 || key >= keys.size()) continue;
            KeyEntry k = keys.get(key);
            // A combo key ORs its whole stored mask; codes 10 and 11 add no bits.
            if (k.code == 12) {
                mask |= k.comboMask;
            } else if (k.code >= 4 && k.code < 10) {
                // A turbo key adds its bit only in the on phase, so the core sees it toggle.
                if (!k.turbo || turboPhase) mask |= 1 << KEY_BITS[k.code];
            }
        }
        // The game is told only on an actual change, so unchanged moves cost nothing there.
        if (mask != padBits) {
            padBits = mask;
            game.updateCheatMask();
        }
    }

    private void releaseAll() {
        // Stopping the turbo loop first keeps a pending tick from re-adding bits after the reset.
        removeCallbacks(turboTick);
        pointers.clear();
        dpadBits = 0;
        turboPhase = false;
        // Fast forward is switched off only if this pad switched it on.
        if (fastForwardHeld) {
            fastForwardHeld = false;
            game.setFastForward(false);
        }
        // The game hears about the cleared mask only if it was non-zero.
        if (padBits != 0) {
            padBits = 0;
            game.updateCheatMask();
        }
    }

    private void loadHitStats() {
        try {
            // The stored object maps each bucket code, written as a decimal string, to its four
            // sums; a missing preference reads as empty.
            JSONObject o = new JSONObject(game.settings.getString(prefKey("hitStats"), "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String name = it.next();
                JSONArray a = o.getJSONArray(name);
                // A bad entry stops the loop, keeping the buckets already read.
                hitStats.put(Integer.parseInt(name), new float[]{(float) a.getDouble(0), (float) a.getDouble(1), (float) a.getDouble(2), (float) a.getDouble(3)});
            }
        } catch (Exception ignored) {
        }
    }

    private void saveHitStatsIfDirty() {
        // The editor never records hits, so it never saves them.
        if (unsavedHits > 0 && !editMode) {
            unsavedHits = 0;
            CheatUtils.saveHitStats(this);
        }
    }

    // Editor: tap selects, drag moves (snapping to the 5% grid when it is on).
    private void editTouch(MotionEvent event) {
        // Only the first finger selects and drags.
        int index = event.getActionMasked() == MotionEvent.ACTION_DOWN ? 0 : event.findPointerIndex(dragPointerId);
        // A move or up whose drag pointer is gone yields -1 and is ignored.
        if (index < 0) return;
        float x = event.getX(index);
        float y = event.getY(index);
        int w = getWidth();
        int h = getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Remembers the first finger's id so later moves use that finger even if others
                // are down.
                dragPointerId = event.getPointerId(0);
                dragKey = editHit(x, y);
                KeyEntry k = keyById(dragKey);
                if (k != null) {
                    // The grab offset keeps the key's centre where it was relative to the finger.
                    dragOffsetX = x - k.posX * w;
                    dragOffsetY = y - k.posY * h;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                KeyEntry k = keyById(dragKey);
                if (k == null) break;
                // Positions are clamped to 0..1 so a key's centre cannot leave the view.
                float nx = Math.max(0f, Math.min(1f, (x - dragOffsetX) / w));
                float ny = Math.max(0f, Math.min(1f, (y - dragOffsetY) / h));
                if (snapToGrid) {
                    // Snaps to twentieths: 0.437 × 20 = 8.74 rounds to 9, giving 0.45.
                    nx = Math.round(nx * 20f) / 20f;
                    ny = Math.round(ny * 20f) / 20f;
                }
                // Dragging the d-pad moves entries 0..3 together so they keep one centre.
                if (dragKey == DRAG_DPAD) {
                    for (int i = 0; i < 4; i++) {
                        keys.get(i).posX = nx;
                        keys.get(i).posY = ny;
                    }
                } else {
                    k.posX = nx;
                    k.posY = ny;
                }
                invalidate();
                break;
            }
            // Lifting the finger leaves dragKey set, so the key stays selected after the drag.
            default:
                break;
        }
    }

    /** Editor selection under (x, y): topmost first, so overlay keys, then user keys, then the d-pad. */
    private int editHit(float x, float y) {
        // An 8 dp margin around each key makes small keys easier to grab.
        float slop = getResources().getDisplayMetrics().density * 8f;
        // The order matches drawing: overlay keys are drawn last in the editor, so they are tested
        // first.
        KeyEntry[] specials = {menuKey, rewindKey, speedKey};
        int[] ids = {DRAG_MENU, DRAG_REWIND, DRAG_SPEED};
        for (int i = 0; i < specials.length; i++) {
            RectF r = keyBounds(specials[i]);
            r.inset(-slop, -slop);
            if (r.contains(x, y)) return ids[i];
        }
        // Later entries are drawn over earlier ones, so the list is searched from the end; entries
        // 1..3 are never returned.
        for (int i = keys.size() - 1; i >= 4; i--) {
            RectF r = keyBounds(keys.get(i));
            r.inset(-slop, -slop);
            if (r.contains(x, y)) return i;
        }
        RectF r = keyBounds(keys.get(0));
        r.inset(-slop, -slop);
        // A hit on the d-pad selects the whole group rather than entry 0.
        return r.contains(x, y) ? DRAG_DPAD : -1;
    }
}
