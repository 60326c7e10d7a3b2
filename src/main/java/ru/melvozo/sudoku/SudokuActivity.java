/*
 * Runs one Sudoku game screen. It builds a 9x9 grid of TextViews and sends cell touches, panel
 * buttons, hardware keys and menu items into the game object sset; after each change it redraws
 * through updateCells and updateButtonColors. The sset object survives rotation through
 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance, and onPause saves it
 * unless the puzzle is solved. The "input_type" pref picks the mode: 0 means pick a cell, then a
 * number; 1 means pick a number, then tap cells. onStart applies the window prefs and sizes the
 * cells once layout is done, and a Timer refreshes the elapsed-time label from onResume until
 * onPause.
 */
package ru.melvozo.sudoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class SudokuActivity extends Activity {

    /**
     * Holds the board, the selection (curr_i, curr_j, curr_v), the prefs and the timing. It is
     * assigned only in onCreate and is shared by every handler below.
     */
    private SudokuSettings sset;

    /**
     * Intent extra keys read in onCreate; they apply only when no saved game exists.
     */
    public static String PARAM_SUDOKU_STRING = "sudoku_string";
    public static String PARAM_DIFFICULTY    = "difficulty";

    /**
     * Each cell's view id is START_ID + row*9 + column, so handlers recover the position from the
     * id alone. For example, id 314170 gives offset 11, which is row 11/9 = 1 and column 11%9 = 2.
     */
    private final int START_ID = 314159;                      // 314159 ...  314239
    /**
     * Fills the table background, which shows through the cell margins as grid lines.
     */
    private final int CELL_BORDER_COLOR                 = 0xFF663300;
    private final int CELL_NUMBER_COLOR_COND            = 0xFF000000;
    private final int CELL_NUMBER_COLOR_EDIT            = 0xFF0000DD;
    private final int CELL_NUMBER_COLOR_ERR             = 0xFFBB0000;
    private final int CELL_BACK_COLOR                   = 0xFFFFFFFF;
    private final int CELL_BACK_COLOR_CHOSEN            = 0xFF90E060;
    private final int CELL_BACK_COLOR_SAME_VALUE        = 0xFFFFC8A0;
    /**
     * Lighter tint for cells whose comments contain the highlighted value; it is used only when
     * "show_same_values" is above 1.
     */
    private final int CELL_BACK_COLOR_SAME_VALUE_CM     = 0xFFFFE2CC;
    private final int CELL_BACK_COLOR_LINEBLOCK         = 0xFFDDDDDD;
    /**
     * Passed through change_hue to tint the selected number button in input_type 1.
     */
    private final int BTN_BACK_COLOR_CHOSEN             = 0xFF0000DD;
    private final int BTN_9FILLED_COLOR                 = 0xFF00DD00;

    /**
     * Width and height of mainLay in pixels, read after layout; they are zero until the runnable
     * posted in onStart runs.
     */
    private final Point screenSize = new Point();

    /**
     * Indexed as td[row][column], matching the id layout of START_ID.
     */
    private TextView[][] td;
    private TableRow[] tr;
    /**
     * Side of one cell in pixels. It stays at 10 until onUpdateScreenSize runs, so the first draw
     * in onCreate uses tiny cells.
     */
    private int cell_size = 10;
    private int btn_size_x = 0;
    private int btn_size_y = 0;

    /**
     * The order is relied on: index 0 is clear and indexes 1 to 9 are the digits, so the index is
     * the value passed to btnNumberClick. Index 10 is comments and 11 is undo; updateButtonColors
     * walks only indexes 0 to 9.
     */
    private final int[] btnIds = {
            R.id.btnClear,
            R.id.btn1,
            R.id.btn2,
            R.id.btn3,
            R.id.btn4,
            R.id.btn5,
            R.id.btn6,
            R.id.btn7,
            R.id.btn8,
            R.id.btn9,
            R.id.btnComments,
            R.id.btnUndo};

    private void log(Object msg)
    {
        System.out.println(msg);
    }

    /**
     * Records whether the landscape panel currently sits before the board in mainLay. onStart
     * rebuilds the order only when this disagrees with the "panel_left" pref.
     */
    private boolean isPannelLeft = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        log("SudokuActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sudoku);

        Bundle extras = getIntent().getExtras();

        // Non-null only when this instance replaces one torn down by a configuration change. In
        // that case the retained game is reused and nothing is loaded or created.
        sset = (SudokuSettings) getLastNonConfigurationInstance();

        if(sset == null) {
            log("sset == null");
            String sudoku_string = null;

            // A nonempty "saved_game" pref takes priority over any puzzle passed in the intent
            // extras.
            if (!"".equals(SudokuSettings.getPrefString(this, "saved_game"))){      // If state was not saved we trying to load previous game
                sset = new SudokuSettings(this, "");
                sset.loadGame();
            }
            else {                                                  // Or create new game from string
                if (extras != null)
                    sudoku_string = extras.getString(PARAM_SUDOKU_STRING);
                if (sudoku_string == null || "".equals(sudoku_string))
                    sudoku_string = new String(new char[81]).replace("\0", ".");
                sset = new SudokuSettings(this, sudoku_string);
                // getInt returns 0 when the difficulty extra is absent. The difficulty is set only
                // for new games, since loadGame restores the saved one.
                if (extras != null)
                    sset.setDifficultyId(extras.getInt(PARAM_DIFFICULTY));
            }
        }

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        TextView difTxt = (TextView) findViewById(R.id.difficultyTxt);
        difTxt.setText(sset.getDifficulty());
        TextView elapsedTimeTxt = (TextView) findViewById(R.id.elapsedTimeTxt);
        TextView tricksCountTxt = (TextView) findViewById(R.id.tricksCountTxt);
        tricksCountTxt.setText(getString(R.string.tricks_count)+sset.getPrefString("tricks_count"));
        // The labels are scaled from the space left beside the square board. For a 1080x1920
        // portrait screen, (1920-1080)/10 = 84 px; landscape divides the difference by 12 instead.
        if (displaymetrics.heightPixels > displaymetrics.widthPixels) {
            difTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,(displaymetrics.heightPixels - displaymetrics.widthPixels)/10.0F);
            elapsedTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,(displaymetrics.heightPixels - displaymetrics.widthPixels)/10.0F);
            tricksCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,(displaymetrics.heightPixels - displaymetrics.widthPixels)/10.0F);
        } else {
            difTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,(displaymetrics.widthPixels - displaymetrics.heightPixels)/12.0F);
            elapsedTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,(displaymetrics.widthPixels - displaymetrics.heightPixels)/12.0F);
            tricksCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,(displaymetrics.widthPixels - displaymetrics.heightPixels)/12.0F);
        }

        RelativeLayout sudokuLay = (RelativeLayout) findViewById(R.id.SudokuLay);

        TableLayout tblLay = new TableLayout(this);
        // The border colour shows only where row and cell margins leave gaps. That is 3 px around
        // the 3x3 blocks and 1 px between cells.
        tblLay.setBackgroundColor(CELL_BORDER_COLOR);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which centres the table in SudokuLay.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        tblLay.setLayoutParams(layoutParams);

        sudokuLay.addView(tblLay);

        tr = new TableRow[9];
        td = new TextView[9][9];

        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                click(v);
            }
        };

        OnLongClickListener listenerLong = new OnLongClickListener() {
            public boolean onLongClick(View v) {
                clickLong(v);
                return true;
            }
        };

        for (int j = 0; j < 9; j++) {
            tr[j] = new TableRow(this);

            TableLayout.LayoutParams tblRowParam = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows 0, 3 and 6 get a 3 px top margin and the others 1 px; only row 8 gets a 3 px
            // bottom margin. Vertically that is 3*3 + 3 = 12 px of thick lines plus 6 px of thin
            // ones, the 12 and 6 subtracted in onUpdateScreenSize.
            tblRowParam.setMargins(0, (j % 3) == 0 ? 3 : 1, 3, j == 8 ? 3 : 0);
            tr[j].setLayoutParams(tblRowParam);

            tblLay.addView(tr[j]);

            for (int i = 0; i < 9; i++) {
                TableRow.LayoutParams tdLLP = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // The same pattern runs across: columns 0, 3 and 6 get 3 px, the rest 1 px, and
                // the row's 3 px right margin closes the block.
                tdLLP.setMargins((i % 3) == 0 ? 3 : 1, 0, 0, 0);

                td[j][i] = new TextView(this);

                // Given cells are drawn bold; all cells use a monospace font so digits and comment
                // grids line up.
                td[j][i].setTypeface(Typeface.MONOSPACE, sset.is_condition(j,i) ? Typeface.BOLD : Typeface.NORMAL);

                td[j][i].setGravity(Gravity.CENTER);
                td[j][i].setLayoutParams(tdLLP);
                // This id is the only link from a clicked view back to its row and column;
                // setTextSizeBig and setTextSizeSmall also derive the column from it.
                td[j][i].setId(START_ID + (j * 9 + i));         // 314159 ...  314239
                td[j][i].setOnClickListener(listener);
                td[j][i].setLongClickable(true);
                td[j][i].setOnLongClickListener(listenerLong);

                tr[j].addView(td[j][i]);
            }
        }

        OnLongClickListener btnListenerLong = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pannelClickLong(v);
                return true;
            }
        };

        // All 12 buttons get the long-click listener, including comments and undo; pannelClickLong
        // ignores any button whose index is 10 or more.
        for(int i=0; i < btnIds.length; i++)
            ((ImageButton) findViewById(btnIds[i])).setOnLongClickListener(btnListenerLong);

        updateCells();
        updateButtons();
        updateButtonColors();
        // new Handler() binds to the main thread's looper here, so timer ticks posted to it update
        // views on the UI thread. It must exist before onResume calls startTimer.
        timerHandler = new Handler();
    }

    protected void onStart()
    {
        log("SudokuActivity.onStart");
        super.onStart();

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = sset.getPrefInt("brightness")/100.0f;           // Конвертация в диапазон 0.0 - 1.0
        getWindow().setAttributes(layout);

        // Each flag is set or cleared in both branches because onStart runs again after returning
        // from PrefActivity. That way a pref switched off in settings takes effect too.
        if (sset.getPrefBool("full_screen")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        if (sset.getPrefBool("keep_screen_on")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // "land" and "port" lock the orientation to the sensor within that orientation; any other
        // value lets the sensor choose freely.
        switch(sset.getPrefString("orientation")) {
            case "land":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case "port":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        final LinearLayout mainLay = (LinearLayout) findViewById(R.id.mainLay);
        final RelativeLayout sudokuLay = (RelativeLayout) findViewById(R.id.SudokuLay);
        final LinearLayout mainPannelLand = (LinearLayout) findViewById(R.id.mainPannelLand);

        // In landscape the panel and board swap sides by removing both children and adding them
        // back in the new order. Portrait keeps the order set by the layout.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {

            if(sset.getPrefBool("panel_left") && !isPannelLeft) {
                mainLay.removeAllViews();
                mainLay.addView(mainPannelLand);
                mainLay.addView(sudokuLay);
                isPannelLeft = true;
            }
            else if (!sset.getPrefBool("panel_left") && isPannelLeft) {
                mainLay.removeAllViews();
                mainLay.addView(sudokuLay);
                mainLay.addView(mainPannelLand);
                isPannelLeft = false;
            }
        }

        // Deferred with post because mainLay has no size until layout completes; reading getWidth
        // here directly would give 0 and a negative cell_size.
        mainLay.post(new Runnable() {
            @Override
            public void run() {
                screenSize.x = mainLay.getWidth();
                screenSize.y = mainLay.getHeight();
                onUpdateScreenSize();
            }
        });
    }

    private void onUpdateScreenSize()
    {
        // Takes the smaller side, keeps 98% of it, subtracts the 18 px of margins and splits the
        // rest nine ways. For a 1080 px side: (1058.4 - 18) / 9 = 115.6, truncated to 115.
        cell_size = (int)(((screenSize.x < screenSize.y ? screenSize.x : screenSize.y)*0.98 - 12 - 6) / 9);

        RelativeLayout sudokuLay = (RelativeLayout) findViewById(R.id.SudokuLay);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)sudokuLay.getLayoutParams();
        // Makes the board container a square whose side equals the smaller screen dimension; the
        // panel gets the remaining space.
        lp.width = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
        lp.height = lp.width;

        updateCells();
        updateButtonColors();
    }

    /**
     * Shows one digit at 80% of the cell. The margin is recomputed from the id because cells
     * switch between value and comment layout: (id-START_ID)%9 is the column, and columns 0, 3 and
     * 6 get the 3 px block edge.
     */
    private void setTextSizeBig(TextView v)
    {
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.80F*cell_size);
        v.setLines(1);

        TableRow.LayoutParams lp = (TableRow.LayoutParams)v.getLayoutParams();
        lp.setMargins(((v.getId()-START_ID)%9) % 3 == 0 ? 3 : 1, 0, 0, 0);
        lp.gravity = Gravity.TOP;

        v.setWidth(cell_size);
        v.setHeight(cell_size);
    }

    private void setTextSizeSmall(TextView v)
    {
        // Comment cells use three lines at 28% of the cell, so the text fills about 84% of the
        // height. Width and height stay at cell_size, so the grid keeps its shape whichever mode a
        // cell is in.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.28F*cell_size);
        v.setLines(3);

        TableRow.LayoutParams lp = (TableRow.LayoutParams)v.getLayoutParams();
        lp.setMargins(((v.getId()-START_ID)%9) % 3 == 0 ? 3 : 1, 0, 0, 0);
        lp.gravity = Gravity.BOTTOM;

        v.setWidth(cell_size);
        v.setHeight(cell_size);
    }

    @Override
    public void onResume() {
        log("SudokuActivity.onResume");
        super.onResume();
        // The game-time counter and the UI refresh timer both run only while the activity is in
        // the foreground; onPause stops both.
        sset.startTimeCounter();
        startTimer();
    }

    @Override
    public void onPause() {
        log("SudokuActivity.onPause");
        // checkSolved clears the saved game and calls finish before this pause arrives. Skipping
        // the save then keeps the solved board from being stored as a game to resume.
        if(!gameIsSolved)
            sset.saveGame();
        super.onPause();
        sset.stopTimeCounter();
        stopTimer();
    }

    @Override
    public void onStop() {
        log("SudokuActivity.onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        log("SudokuActivity.onDestroy");
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        log("SudokuActivity.onRetainNonConfigurationInstance");
        return sset;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log("SudokuActivity.onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        log("SudokuActivity.onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void clickOpenOptionsMenu(View v) {
        openOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Each item sits in its own group whose id equals the item id, so onPrepareOptionsMenu can
        // enable single items through setGroupEnabled. The fourth argument sets the display order,
        // restart first and settings last.
        menu.add(2, 2, 1, R.string.menu_restart);
        menu.add(3, 3, 2, R.string.menu_clear_comments);
        menu.add(4, 4, 3, R.string.menu_use_trick);
        menu.add(1, 1, 4, R.string.menu_use_rollback_wrong);
        // Settings has no case in onOptionsItemSelected. It falls to the default branch, and the
        // attached intent opens PrefActivity.
        menu.add(0, 0, 5, R.string.menu_settings).setIntent(new Intent(this, PrefActivity.class));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rollback and trick are greyed out whenever sset reports they cannot be used right now.
        menu.setGroupEnabled(1, sset.can_rollback_wrong());
        menu.setGroupEnabled(4, sset.canUseTrick());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch(item.getItemId())
        {
            case 1: {
                if (sset.can_rollback_wrong()) {
                    sset.rollback_wrong();
                    updateCells();
                    updateButtonColors();
                }
                break;
            }
            case 2: {
                // Restart runs only after the user confirms; the negative button just closes the
                // dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                sset.restart();
                                updateCells();
                                updateButtonColors();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.menu_restart);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.show();
                break;
            }
            case 3: {
                sset.clearAllComments();
                updateCells();
                updateButtonColors();
                break;
            }
            case 4: {
                // Redraws only if useTrick reports a change and the trick did not solve the
                // puzzle; when solved, checkSolved has already called finish. The label is re-read
                // from the "tricks_count" pref after the trick.
                if(sset.useTrick() && !checkSolved()) {
                    updateCells();
                    updateButtonColors();
                    TextView tricksCountTxt = (TextView) findViewById(R.id.tricksCountTxt);
                    tricksCountTxt.setText(getString(R.string.tricks_count)+sset.getPrefString("tricks_count"));
                }
                break;
            }
            default: {
                res = super.onOptionsItemSelected(item);
                break;
            }
        }
        return res;
    }

    /**
     * Priority order: an error highlight gives red; otherwise a cell that is neither given nor
     * showing comments gives blue; givens and comment cells are black.
     */
    private int getCellColor(int j, int i) {

        return sset.isCellErrorHighlight(j, i) ?
              CELL_NUMBER_COLOR_ERR
            : !sset.is_condition(j, i) && !sset.is_cell_comments_on(j, i) ?
              CELL_NUMBER_COLOR_EDIT
            : CELL_NUMBER_COLOR_COND;
    }

    /**
     * In input_type 1 keys get default handling. Otherwise digit keys, numpad digits and the
     * letters Q to O (1 to 9) are only tracked here. startTracking makes holding the key fire
     * onKeyLongPress, and the entry itself happens on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean existed_processing = true;
        if( sset.getPrefInt("input_type") == 1 )
            existed_processing = super.onKeyDown(keyCode, event);
        else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_O:
                case KeyEvent.KEYCODE_Q:
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_T:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_W:
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    event.startTracking();
                    break;
                default:
                    existed_processing = super.onKeyDown(keyCode, event);
            }
        }
        return existed_processing;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean existed_processing = true;
        if( sset.getPrefInt("input_type") == 1 )
            existed_processing = super.onKeyLongPress(keyCode, event);
        else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_Q:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    btnNumberClick(1, true);
                    break;
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_W:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    btnNumberClick(2, true);
                    break;
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    btnNumberClick(3, true);
                    break;
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    btnNumberClick(4, true);
                    break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_T:
                case KeyEvent.KEYCODE_NUMPAD_5:
                    btnNumberClick(5, true);
                    break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    btnNumberClick(6, true);
                    break;
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_NUMPAD_7:
                    btnNumberClick(7, true);
                    break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    btnNumberClick(8, true);
                    break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_O:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    btnNumberClick(9, true);
                    break;
                default:
                    existed_processing = super.onKeyLongPress(keyCode, event);
            }
        }
        return existed_processing;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean existed_processing = true;
        if( sset.getPrefInt("input_type") == 1 )
            existed_processing = super.onKeyUp(keyCode, event);
        else if( (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) > 0 )
            existed_processing = super.onKeyUp(keyCode, event);
        else {
            switch (keyCode){
                // 0, P and the delete keys enter value 0, which btnNumberClick passes to setAr to
                // clear the cell.
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_FORWARD_DEL:
                case KeyEvent.KEYCODE_NUMPAD_0:
                    btnNumberClick(0, false);
                    break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_Q:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    btnNumberClick(1, false);
                    break;
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_W:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    btnNumberClick(2, false);
                    break;
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    btnNumberClick(3, false);
                    break;
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    btnNumberClick(4, false);
                    break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_T:
                case KeyEvent.KEYCODE_NUMPAD_5:
                    btnNumberClick(5, false);
                    break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    btnNumberClick(6, false);
                    break;
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_NUMPAD_7:
                    btnNumberClick(7, false);
                    break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    btnNumberClick(8, false);
                    break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_O:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    btnNumberClick(9, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Wraps around the board: from row 0, (0-1+9)%9 = 8, and moving down from row
                    // 8 gives (8+1+9)%9 = 0. The same holds for columns.
                    sset.curr_j = (sset.curr_j-1+9)%9;
                    updateCells();
                    updateButtonColors();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sset.curr_j = (sset.curr_j+1+9)%9;
                    updateCells();
                    updateButtonColors();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sset.curr_i = (sset.curr_i-1+9)%9;
                    updateCells();
                    updateButtonColors();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sset.curr_i = (sset.curr_i+1+9)%9;
                    updateCells();
                    updateButtonColors();
                    break;
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    // Space and Enter try autoFill on the selected cell. The redraw is skipped
                    // when nothing changed or when the fill solved the puzzle and the activity is
                    // finishing.
                    if(sset.autoFill() && !checkSolved()) {
                        updateCells();
                        updateButtonColors();
                    }
                    break;
                default:
                    existed_processing = super.onKeyUp(keyCode, event);
            }
        }
        return existed_processing;
    }


    /**
     * Column is offset%9 and row is offset/9. cellClick takes the column first.
     */
    public void click(View v)
    {
        cellClick((v.getId() - START_ID) % 9,(v.getId() - START_ID) / 9,false);
    }

    public void clickLong(View v) {
        cellClick((v.getId() - START_ID) % 9,(v.getId() - START_ID) / 9,true);
    }

    /**
     * old_value is read before the selection moves, so it holds the value of the previously
     * selected cell. A long click first tries autoFill on the new cell, and nothing else happens
     * if that succeeds; short clicks never call autoFill.
     */
    private void cellClick(int i, int j, boolean isLong) {
        int old_value = sset.ar();
        sset.curr_i = i;
        sset.curr_j = j;
        if (!isLong || !sset.autoFill()) {
            if( sset.getPrefInt("input_type") == 1 ) {
                // Because && binds tighter than ||, the test is "given cell, or a filled cell with
                // block_overwrite". In that case tapping with curr_v_overwrite on picks up the
                // cell's value as the current number instead of writing.
                if( sset.getPrefBool("curr_v_overwrite") && sset.curr_v > 0
                        && (sset.is_condition() || sset.ar() > 0 && sset.getPrefBool("block_overwrite")) )
                    sset.curr_v = sset.ar();
                else
                if( sset.is_comments_on() == isLong )
                    sset.setAr(sset.curr_v);
                else
                    sset.addComments(sset.curr_v);
            }
            else {
                // In input_type 0, a long press on an empty cell copies the previous cell's value.
                // For example, after selecting a 5, a long press on a blank cell where autoFill
                // fails writes 5.
                if (isLong && old_value > 0 && sset.ar() == 0)
                    sset.setAr(old_value);
            }
        }
        // Runs on every tap; if the puzzle is solved, finish has been requested but the redraw
        // below still happens.
        checkSolved();
        updateCells();
        updateButtonColors();
    }

    private void btnNumberClick(int currV, boolean isLong) {
        // curr_v is recorded in both modes; in input_type 1 that is the whole effect besides the
        // redraw, since cell taps do the writing.
        sset.curr_v = currV;
        if( sset.getPrefInt("input_type") == 0 ) {
            // Same rule as in cellClick: the value is written when comment mode matches the press
            // type, otherwise a comment is toggled. Redraws happen only when the setter reports a
            // change.
            if( sset.is_comments_on() == isLong ) {
                if ( sset.setAr(currV) ) {
                    updateCells();
                    updateButtonColors();
                    checkSolved();
                }
            }
            else {
                if ( sset.addComments(currV)) {
                    updateCells();
                    updateButtonColors();
                }
            }
        }
        else {
            updateCells();
            updateButtonColors();
        }
    }


    public void pannelClick(View v) {
        int i;
        // Finds the clicked button's index; the i<=10 bound stops before reading btnIds[11]. Undo
        // ends with i = 11 and comments with i = 10; both go to the switch, while 0 to 9 are clear
        // and the digits.
        for(i=0; i<=10 && btnIds[i] != v.getId(); i++);

        if(i<10) {
            btnNumberClick(i, false);
        }
        else {
            switch(v.getId())
            {
                case R.id.btnComments:
                    sset.change_comments();
                    updateButtons();
                    break;
                case R.id.btnUndo:
                    if( sset.changesStackPop() ) {
                        updateCells();
                        updateButtonColors();
                    }
                    break;
            }
        }
    }

    public void pannelClickLong(View v) {
        int i;
        for(i=0; i<=10 && btnIds[i] != v.getId(); i++);

        if(i<10) {
            // Long presses matter only for clear and the digits; comments and undo are ignored.
            btnNumberClick(i, true);
        }
    }

    /**
     * Swaps the comments button icon to show whether comment mode is on; call it after
     * change_comments.
     */
    public void updateButtons() {

        ImageButton ibtn;

        ibtn = (ImageButton) findViewById(R.id.btnComments);
        if(sset.is_comments_on())
            ibtn.setImageResource(R.drawable.btn_comments_on);
        else
            ibtn.setImageResource(R.drawable.btn_comments_off);
    }

    public void updateCells() {
        int lighting_val;
        // The value to highlight across the board. In input_type 0 it is the selected cell's
        // value, or getLonelyComment() when the cell is empty; in input_type 1 it is the selected
        // number. A value of 0 disables same-value highlighting.
        if( sset.getPrefInt("input_type") == 0 ) {
            if( sset.ar() > 0 )
                lighting_val = sset.ar();
            else
                lighting_val = sset.getLonelyComment();
        }
        else
            lighting_val = sset.curr_v;

        for (int j = 0; j < 9; j++)
            for (int i = 0; i < 9; i++) {

                // Size, text and colour are reset on every cell each pass because any cell can
                // switch between value and comment display after a move or undo.
                if (sset.is_cell_comments_on(j, i)) {
                    setTextSizeSmall(td[j][i]);
                    td[j][i].setText(sset.getCellComments(j, i));
                } else {
                    setTextSizeBig(td[j][i]);
                    td[j][i].setText("" + (sset.ar(j, i) > 0 ? sset.ar(j, i) : ""));
                }

                td[j][i].setTextColor(getCellColor(j, i));
                // Background priority: the selected cell (input_type 0 only), then equal values
                // (show_same_values ≥ 1), then comments containing the value (≥ 2), then the
                // line/block highlight (input_type 0 only), else white.
                if(j == sset.curr_j && i == sset.curr_i && sset.getPrefInt("input_type") == 0)
                    td[j][i].setBackgroundColor(CELL_BACK_COLOR_CHOSEN);
                else if( lighting_val > 0 && lighting_val == sset.ar(j, i) && sset.getPrefInt("show_same_values") > 0 )
                    td[j][i].setBackgroundColor(CELL_BACK_COLOR_SAME_VALUE);
                else if( lighting_val > 0 && sset.comments(j, i, lighting_val) && sset.getPrefInt("show_same_values") > 1 )
                    td[j][i].setBackgroundColor(CELL_BACK_COLOR_SAME_VALUE_CM);
                else if (sset.isCellLineblockHighlight(j, i) && sset.getPrefInt("input_type") == 0)
                    td[j][i].setBackgroundColor(CELL_BACK_COLOR_LINEBLOCK);
                else
                    td[j][i].setBackgroundColor(CELL_BACK_COLOR);
            }
    }

    /**
     * With ColorMatrix each output channel is (1-c)*in + c*alpha_in, where c is that channel of
     * the colour as a fraction. Opaque white stays white and opaque black becomes the colour: with
     * 0xFF0000DD, black maps to (0, 0, 221) while white stays (255, 255, 255). Alpha is scaled by
     * the colour's alpha.
     */
    public ColorFilter change_hue(int color) {
        float r = (float)Color.red(color)/255;
        float g = (float)Color.green(color)/255;
        float b = (float)Color.blue(color)/255;
        float a = (float)Color.alpha(color)/255;

        return new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                1-r, 0, 0, r, 0,
                0, 1-g, 0, g, 0,
                0, 0, 1-b, b, 0,
                0, 0, 0, a,   0 }));
    }

    public void updateButtonColors() {
        // Covers only indexes 0 to 9, clear and the digits; the comments and undo buttons keep
        // their drawables untouched.
        for (int i=0; i<=9; i++) {
            ImageButton btn = (ImageButton) findViewById(btnIds[i]);
            // OR-ing 0xFF00DD00 with 0xFF0000DD gives 0xFF00DDDD. This marks a selected number
            // that already fills nine cells.
            if(i == sset.curr_v && sset.getPrefInt("input_type") == 1 && sset.is9CellsFilledWith(i))
                btn.getBackground().setColorFilter(change_hue(BTN_9FILLED_COLOR | (BTN_BACK_COLOR_CHOSEN & 0xFF0000FF)));
            else if(i == sset.curr_v && sset.getPrefInt("input_type") == 1)
                btn.getBackground().setColorFilter(change_hue(BTN_BACK_COLOR_CHOSEN));
            else if(i > 0 && sset.is9CellsFilledWith(i))
                btn.getBackground().setColorFilter(change_hue(BTN_9FILLED_COLOR));
            else
                btn.getBackground().clearColorFilter();

            // Forces the drawable to redraw with the new or cleared filter.
            btn.getBackground().invalidateSelf();
        }
    }

    private boolean gameIsSolved = false;
    /**
     * Returns true once the puzzle is solved so callers skip their redraw. Solving outside the two
     * easy difficulties earns a trick. The flag stops onPause from saving, the saved game is
     * cleared, and the time is recorded in Scores, as a best-time candidate when canBeBestTime
     * allows, before the activity finishes.
     */
    public boolean checkSolved() {
        boolean res = false;
        if (sset.is_solved()) {
            if(sset.getDifficultyId() != R.string.easy50 && sset.getDifficultyId() != R.string.easy40 )
                sset.trickPlus();
            res = true;
            gameIsSolved = true;
            sset.clearSavedGame();
            Scores sc = new Scores(this);
            sc.addTime(sset.getDifficultyId(), sset.getTimeOnline());
            if(sset.canBeBestTime()) {
                sc.addUncheckedBestTime(sset.getDifficultyId(), sset.getTimeOnline());
            }
            sc.save();

            Toast.makeText(this, R.string.is_solved, Toast.LENGTH_LONG).show();
            finish();
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks for confirmation and finishes the activity only on the positive button.
     */
    private void openQuitDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exit);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Timer and task are rebuilt on each resume and dropped on pause; timerHandler carries ticks
     * back to the UI thread.
     */
    private Timer timer;
    private TimerTask timerTask;
    Handler timerHandler;

    public void startTimer() {
        // refresh the elapsed time every second
        timer = new Timer();
        initializeTimerTask();
        // A cancelled Timer cannot be rescheduled, so each resume makes a fresh one. The zero
        // delay shows the time immediately, then it repeats every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Creates the task that shows the elapsed game time on the UI thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // TimerTask.run executes on the Timer's background thread, where views must not be
                // touched. The update is therefore posted to timerHandler, which runs it on the
                // main thread.
                timerHandler.post(new Runnable() {
                    public void run() {
                        TextView elapsedTimeTxt = (TextView) findViewById(R.id.elapsedTimeTxt);
                        elapsedTimeTxt.setText(sset.getTimeOnlineString());
                    }
                });
            }
        };
    }

    public void stopTimer() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // cancel stops future ticks, and clearing the field makes a second stopTimer call a
            // no-op.
            timer.cancel();
            timer = null;
        }
    }
}
