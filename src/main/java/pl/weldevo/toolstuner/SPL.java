/*
 * Runs a portrait tuner screen with three mutually exclusive modes chosen by buttons: auto, where
 * the note index is derived from the measured microphone frequency; sound, where the measured
 * frequency is shown against a chosen note; and play, where SoundGenerator is given the chosen
 * note's frequency. Settings are read from SharedPreferences into public static fields and copied
 * into FFTHandler statics, while the selected note lives in SOUND_ID_G, which the string pads and
 * arrows change. Each reading mode runs a background thread over one shared AudioRecord and posts
 * every result through mHandler to updateUI_Continue on the main thread. onPause stops the active
 * mode and releases the SoundPool; onResume reloads settings, restarts the flagged mode and
 * rebuilds the pool.
 */
package pl.weldevo.toolstuner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.OnAddClosedCallback;

/**
 * The activity owns the recorder, the sound pool, the tone generator and the popups, and the mode
 * flags below decide which of them are active.
 */
public class SPL extends Activity {
    /**
     * Item ids for the options menu built in onCreateOptionsMenu and dispatched in
     * onMenuItemSelected, so each value must stay distinct.
     */
    public static final int MENU_ABOUT = 1;
    public static final int MENU_RATE_ME = 2;
    public static final int MENU_SETTINGS = 3;
    public static final int MENU_FACEBOOK = 4;
    public static final int MENU_WEBSITE = 5;
    public static final int MENU_QUIT = 6;

    /**
     * Static so other classes can reach the same store; onCreate assigns both before loadSettings
     * and setInitialSettings use them.
     */
    public static SharedPreferences appPrefs;
    public static SharedPreferences.Editor editor;

    /**
     * Selected note within an octave, kept in 1..12 by the arrow handlers. Names are looked up
     * with SOUND_ID_G - 1 and frequencies with oct * 12 + SOUND_ID_G, so with oct 3 and SOUND_ID_G
     * 3 the frequency index is 39 and the name index is 2.
     */
    public static int SOUND_ID_G = 3;
    /**
     * loadSettings copies the stored octave here. Readers use 6 - OCTAVE as the octave multiplier,
     * so a stored 3 gives 3 and a stored 2 gives 4.
     */
    public static int OCTAVE = 3;/////// choosed by user in settings
    /**
     * This file only reads CENTS and passes it to every soundFreq and getCendedDiference call.
     */
    public static int CENTS = 0;
    public static int NAMEING = 0;/////// choosed by user in settings

    /**
     * Filled by loadSettings on each onCreate and onResume; hertz and sensitivity are then handed
     * on to FFTHandler.baseSound and FFTHandler.micSens.
     */
    public static float sensitivity = 1.0f;
    public static int octave = 3;
    public static float cPitch = 0;
    public static float hertz = 440;
    public static int nameing = 0;/// german = 1
    public static int samples = 0;

    private int screenWidth;
    private int screenHeight;

    /**
     * Samples read per pass and the base of the recorder buffer size. loadSettings replaces it
     * with sensitivity * 60000, so sensitivity 1.0 gives 60000 and 1.5 gives 90000.
     */
    public int dataSampleSize = 80000;

    /**
     * Mode flags. The three button listeners keep at most one of them true, and onPause and
     * onResume use them to stop and restart the matching mode.
     */
    boolean bAutoClicked = false;
    boolean tSoundClicked = false;
    boolean tPlayClicked = false;

    ImageView but_auto, but_sound, but_play, but_settings, but_left_ar, but_right_ar, bck;

    Drawable but_auto_on, but_auto_off, but_sound_on, but_sound_off, but_play_on, but_play_off,
    but_left_ar_on, but_left_ar_off, but_right_ar_on, but_right_ar_off;

    LinearLayout s1,s2,s3,s4,s5,s6,
    pianoDraw,pianoA,gen;

    TextView sound1,sound2,sound3,sound4,sound5,sound6,pianoSound,
    tvFreq, tvSound, line;



    /**
     * Ids returned by SoundPool.load. initSoundPool runs on every onResume, so these are replaced
     * each time the pool is rebuilt.
     */
    int soundFile1, soundFile2, soundFile3, soundFile4, soundFile5, soundFile6, pianoFile;

    //////////////////////////////////////////////////////////graph view

    GraphView graphView;

    // global declarations    
    private static int[] mSampleRates = new int[] { 44100, 22050, 11025, 8000 };

    int BufferElements2Rec = 80000;


    /**
     * Parameters of the recorder chosen by findAudioRecord. xrate is passed to every FFTHandler
     * built from a reading and stays 0 when no recorder was found.
     */
    int xrate;
    int xbufferSize;
    short xaudioFormat;
    short xchannelConfig;


    /**
     * A popup field is null whenever that popup is not showing; onBackPressed opens the menu popup
     * only while pw is null, so the menu is never stacked.
     */
    PopupWindow pw = null;
    PopupWindow apw = null;  
    PopupWindow acw = null;  

    Tracker tracker;

    /**
     * Set by the ad-closed callback and consumed once in onResume, which then opens the more-apps
     * pages.
     */
    private boolean openMoreAppsOnResume=false;

    private ViewPagerFragment viewPagerFragment;
    /**
     * True only between onStart and onStop; openViewPager and closeViewPagerFragment commit
     * fragment transactions only while it holds.
     */
    private boolean canCommitFragments;
    private FragmentTransaction fragmentTransaction;

    SoundPool soundPool;

    /**
     * Thread and flag for sound mode. The flags are volatile because the main thread clears them
     * while the reading thread polls them.
     */
    private Thread recordingThread2 = null;
    private volatile boolean isRecording2 = false;

    /**
     * One recorder is shared by both reading modes; the stop methods join the old thread before a
     * new mode calls startRecording.
     */
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private volatile boolean isRecording = false;
    /**
     * Built with mHandler, whose message 1 leads to playStop.
     */
    SoundGenerator soundGenerator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked so the screen size read below stays valid for the scaled background
        // and the text sizes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.tuner_layout);

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        DisplayMetrics dm=getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels; screenHeight = dm.heightPixels;

        // The tracker is needed by alert, which initRecorder's failure path posts, and by the
        // rate-me events.
        tracker = AnalyticsTrackers.getInstance(getApplicationContext()).get();

        tvFreq = (TextView)findViewById(R.id.v_freq); /// tez mozna zmienic czcionke
        tvSound = (TextView)findViewById(R.id.v_sound);
        graphView = (GraphView)findViewById(R.id.graph_view);

        line = (TextView)findViewById(R.id.line);
        // This default is replaced by loadSettings, and the label stays hidden until sound mode
        // shows it.
        line.setText("1-line octave");

        // The unit is pixels. Worked example: on a 1920-pixel-high screen the size is 1920 * 0.13 *
        // 0.35 ≈ 87.4 px.
        tvSound.setText("A");tvSound.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.13f* 0.35f);
        tvFreq.setText("0000,0");tvFreq.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.13f* 0.35f);
        line.setVisibility(View.INVISIBLE);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font.ttf");
        tvFreq.setTypeface(myTypeface);
        tvSound.setTypeface(myTypeface);

        but_auto = (ImageView)findViewById(R.id.t_auto);
        but_play = (ImageView)findViewById(R.id.t_play);
        but_sound = (ImageView)findViewById(R.id.t_sound);
        but_settings = (ImageView)findViewById(R.id.t_settings);
        but_left_ar = (ImageView)findViewById(R.id.ar_left);
        but_right_ar = (ImageView)findViewById(R.id.ar_right);

        s1 = (LinearLayout)findViewById(R.id.s1);
        s2 = (LinearLayout)findViewById(R.id.s2);
        s3 = (LinearLayout)findViewById(R.id.s3);
        s4 = (LinearLayout)findViewById(R.id.s4);
        s5 = (LinearLayout)findViewById(R.id.s5);
        s6 = (LinearLayout)findViewById(R.id.s6);
        pianoA = (LinearLayout)findViewById(R.id.x2);
        pianoDraw = (LinearLayout)findViewById(R.id.p1);
        gen = (LinearLayout)findViewById(R.id.x3);
        gen.setVisibility(View.INVISIBLE);

        sound1 = (TextView)findViewById(R.id.st1);
        sound2 = (TextView)findViewById(R.id.st2);
        sound3 = (TextView)findViewById(R.id.st3);
        sound4 = (TextView)findViewById(R.id.st4);
        sound5 = (TextView)findViewById(R.id.st5);
        sound6 = (TextView)findViewById(R.id.st6);
        pianoSound = (TextView)findViewById(R.id.xx2);

        but_auto_on = getResources().getDrawable(R.drawable.auto_on);
        but_auto_off = getResources().getDrawable(R.drawable.auto_off);
        but_sound_on = getResources().getDrawable(R.drawable.sound_on);
        but_sound_off = getResources().getDrawable(R.drawable.sound_off);
        but_play_on = getResources().getDrawable(R.drawable.play_on);
        but_play_off = getResources().getDrawable(R.drawable.play_off);
        but_left_ar_on  = getResources().getDrawable(R.drawable.strzalka_w_lewo);
        but_left_ar_off  = getResources().getDrawable(R.drawable.strzalka_w_lewo_off);
        but_right_ar_on  = getResources().getDrawable(R.drawable.strzalka_w_prawo);
        but_right_ar_off  = getResources().getDrawable(R.drawable.strzalka_w_prawo_off);

        bck = (ImageView)findViewById(R.id.tlo);

        // inScaled false decodes the bitmap at its stored pixel size, and createScaledBitmap then
        // stretches it to exactly the screen size with filtering off.
        BitmapFactory.Options options;   
        options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap source  = BitmapFactory.decodeResource(getResources(), R.drawable.tlo, options);
        source = Bitmap.createScaledBitmap(source, screenWidth, screenHeight, false);
        bck.setImageBitmap(source);

        // Order matters here: loadSettings needs appPrefs and the string labels found above,
        // initRecorder sizes its buffer from the dataSampleSize that loadSettings sets, and
        // setInitialSettings writes through editor.
        appPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor  = appPrefs.edit();   

        loadSettings();    
        initRecorder();
        initListeners();

        // The listeners refer to soundGenerator only when tapped, which cannot happen before
        // onCreate returns, so building it after initListeners is enough.
        soundGenerator = new SoundGenerator(mHandler);   

        // Runs after loadSettings, so on the first launch the values just written are picked up by
        // the loadSettings call in onResume.
        setInitialSettings();
    }

    /**
     * Each mode button toggles its own flag. Switching a mode on first stops the other two, so the
     * shared recorder and the generator are never driven by two modes at once.
     */
    private void initListeners() {
        but_auto.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
                if(bAutoClicked){
                    bAutoClicked = false;
                    // autoStop also turns the note arrows back on, since auto mode had disabled
                    // them.
                    autoStop();
                }else{
                    bAutoClicked = true;

                    if(tSoundClicked){
                        tSoundClicked = false;
                        soundStop();
                    }
                    if(tPlayClicked){
                        tPlayClicked = false;
                        playStop();
                    }

                    autoStart();
                }

            }
        });

        but_sound.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
                if(tSoundClicked){
                    tSoundClicked = false;
                    soundStop();
                    // The octave label is shown only while sound mode is on.
                    line.setVisibility(View.INVISIBLE);
                }else{
                    tSoundClicked = true;

                    if(bAutoClicked){
                        bAutoClicked = false;
                        autoStop();
                    }   
                    if(tPlayClicked){
                        tPlayClicked = false;
                        playStop();
                    }

                    soundStart();
                    line.setVisibility(View.VISIBLE);
                }
            }
        });

        but_play.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
                if(tPlayClicked){
                    tPlayClicked = false;
                    playStop();
                }else{
                    tPlayClicked = true;

                    if(tSoundClicked){
                        tSoundClicked = false;
                        soundStop();
                    }
                    if(bAutoClicked){
                        bAutoClicked = false;
                        autoStop();
                    }
                    playStart();
                    line.setVisibility(View.INVISIBLE);
                    tvFreq.setText("0000.0");
                }

            }
        });

        but_settings.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
                // The settings button goes through onBackPressed, which closes the more-apps
                // fragment if it is open and otherwise opens the menu.
                onBackPressed(); 
            }
        });

        // Each pad sets SOUND_ID_G and an octave multiplier. In play mode the multiplier is always
        // 2, giving index SOUND_ID_G + 24 as in playStart; otherwise the pad's sample is played.
        // For example, s2 outside play mode gives 5 * 12 + 3 = 63.
        s1.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 8;
                // Built from xrate, which is 0 if no recorder has been found.
                final FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, 5, false, soundFile1);////sound
                }
            }
        });

        s2.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 3;
                final FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, 5, false, soundFile2);////sound
                }
            }
        });

        s3.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 10;
                final FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    // Unlike the other pads, s3 and s4 use the stored octave field instead of a
                    // fixed multiplier.
                    getDataAndUpdate(FFT, octave, false, soundFile3);////sound
                }
            }
        });

        s4.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 5;
                final FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, octave, false, soundFile4);////sound
                }
            }
        });

        s5.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 1;
                FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, 4, false, soundFile5);////sound
                }
            }
        });

        s6.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 8;
                final FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, 3, false, soundFile6);////sound
                }
            }
        });

        // The two piano areas perform the same action: note 3 with multiplier 3, or multiplier 2
        // in play mode.
        pianoA.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 3;

                FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, 3, false, pianoFile);////sound
                }
            }
        });
        
        pianoDraw.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {

                SOUND_ID_G = 3;

                FFTHandler FFT = new FFTHandler(xrate);

                if(tPlayClicked)
                    getDataAndUpdate(FFT, 2, true, 0);////play
                else{
                    getDataAndUpdate(FFT, 3, false, pianoFile);////sound
                }
            }
        });
    }

    /**
     * Both branches compute the target as soundFreq(oct * 12 + SOUND_ID_G, CENTS), with the window
     * at plus and minus getCendedDiference around it, and show it with a zero reading. Play mode
     * then retunes the generator, and the other branch plays the sample with id sound.
     * updateUI_PresentHZ skips the display when the target is outside 27..4186, but the sound step
     * still runs.
     */
    public void getDataAndUpdate(FFTHandler FFT, int oct, boolean play, int sound){
        float trg, minFreq, maxFreq;

        if(play){
            // The name index is shifted down by one, while the frequency index below uses
            // SOUND_ID_G unshifted.
            String soundName =FFT.getSoundOptName(SOUND_ID_G-1,NAMEING);

            trg =  FFT.soundFreq(oct*12+SOUND_ID_G,CENTS);
            minFreq =  trg - FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
            maxFreq = trg + FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);

            updateUI_PresentHZ(0, soundName, minFreq, trg, maxFreq);
            soundGenerator.regenData(trg);

        }else {          
            String soundName =FFT.getSoundOptName(SOUND_ID_G-1,NAMEING);

            trg =  FFT.soundFreq(oct*12+SOUND_ID_G,CENTS);
            minFreq =  trg - FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
            maxFreq = trg + FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
            updateUI_PresentHZ(0, soundName, minFreq, trg, maxFreq);
            playSound(sound);
        }
    }

    //// sound pool


    public void initSoundPool(){
        // At most one stream is allowed, so starting a sample stops the one still sounding.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        pianoFile = soundPool.load(this, R.raw.ap, 1);

        soundFile1 = soundPool.load(this, R.raw.s1, 1);
        soundFile2 = soundPool.load(this, R.raw.s2, 1);
        soundFile3 = soundPool.load(this, R.raw.s3, 1);
        soundFile4 = soundPool.load(this, R.raw.s4, 1);
        soundFile5 = soundPool.load(this, R.raw.s5, 1);
        soundFile6 = soundPool.load(this, R.raw.s6, 1);
    }

    /**
     * Called from onPause; the pool cannot be used after release until initSoundPool builds a new
     * one in onResume.
     */
    public void releaseSoundPool(){
        soundPool.autoPause();
        soundPool.release();
    }

    /**
     * The playback rate scales the samples to the reference pitch: baseSound 432 gives a rate of
     * about 0.982, and 440 gives 1.0.
     */
    public void playSound(int soundId){
        float baseSound = FFTHandler.baseSound/440;
        soundPool.play(soundId, 1, 1, 0, 0, baseSound);
    }

    /////////////////////////////////////////////////////// arrows



    public void enableArrows(boolean enableArrow){
        final FFTHandler FFT;
        FFT =  new FFTHandler(xrate);

        if(enableArrow){
            but_left_ar.setImageDrawable(but_left_ar_on);
            but_right_ar.setImageDrawable(but_right_ar_on);

            but_right_ar.setOnClickListener(new OnClickListener() {   
                @Override
                public void onClick(View v) {
                    int sound;

                    sound = --SOUND_ID_G;
                    // Wraps below 1: from 1, the pre-decrement gives 0, which becomes 12.
                    if(sound==0)sound = 12;
                    SOUND_ID_G = sound;

                    String soundName =FFT.getSoundOptName(SOUND_ID_G-1,NAMEING);
                    // Worked example: OCTAVE 2 gives 4, and with SOUND_ID_G 3 the index is 51.
                    // Play mode replaces this with 2 to match the generator's octave.
                    int oct =  6 - OCTAVE;
                    if(tPlayClicked)
                        oct =  2;

                    float trg = FFT.soundFreq(oct*12+SOUND_ID_G,CENTS);
                    float min =trg - FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
                    float max =trg + FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
                    tvSound.setText(soundName);
                    graphView.updateData(0, min, trg, max, soundName);
                    if(tPlayClicked){
                        // The generator always gets index SOUND_ID_G + 24, which is the same as
                        // oct 2.
                        trg = FFT.soundFreq(SOUND_ID_G+24,CENTS);
                        soundGenerator.regenData(trg);
                    }
                }
            });

            but_left_ar.setOnClickListener(new OnClickListener() {   
                @Override
                public void onClick(View v) {
                    int soundID;

                    soundID = ++SOUND_ID_G;
                    // Wraps above 12: from 12, the pre-increment gives 13, which becomes 1.
                    if(soundID==13)soundID = 1;
                    SOUND_ID_G = soundID;

                    String sname =FFT.getSoundOptName(SOUND_ID_G-1,NAMEING);

                    int oct =  6 - OCTAVE;
                    if(tPlayClicked)
                        oct =  2;

                    float trg = FFT.soundFreq(oct*12+SOUND_ID_G,CENTS);
                    float min =trg - FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
                    float max =trg + FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
                    tvSound.setText(sname);
                    graphView.updateData(0, min, trg, max, sname);
                    if(tPlayClicked){
                        trg = FFT.soundFreq(SOUND_ID_G+24,CENTS);
                        soundGenerator.regenData(trg);
                    }
                }
            });

            // Shows the current note's name at once, so the label matches the arrows before any
            // tap.
            tvSound.setText(FFT.getSoundOptName(SOUND_ID_G-1,NAMEING));
        }else{  
            but_left_ar.setImageDrawable(but_left_ar_off);
            but_right_ar.setImageDrawable(but_right_ar_off);

            but_left_ar.setOnClickListener(null);
            but_right_ar.setOnClickListener(null);}
    }


    /////////////////////////////////////////////////////// auto


    public void autoStart(){
        but_auto.setImageDrawable(but_auto_on);
        // Arrows are turned off because in auto mode the note comes from the measured frequency,
        // not from SOUND_ID_G.
        enableArrows(false);
        startRecordingAuto();
    }

    public void autoStop(){
        but_auto.setImageDrawable(but_auto_off);
        enableArrows(true);
        stopRecordingAuto();
    }



    /////////////////////////////////////////////////////// sound 


    public void soundStart(){
        but_sound.setImageDrawable(but_sound_on);
        startRecordingSound();
    }

    public void soundStop(){
        but_sound.setImageDrawable(but_sound_off);
        stopRecordingSound();
    }

    /////////////////////////////////////////////////////// play



    public void playStart(){
        but_play.setImageDrawable(but_play_on);
        FFTHandler FFT =  new FFTHandler(xrate);
        String sname =FFT.getSoundOptName(SOUND_ID_G-1,NAMEING);
        float trg = FFT.soundFreq(SOUND_ID_G+24,CENTS);
        float min =trg - FFT.getCendedDiference(SOUND_ID_G+24,CENTS);
        float max =trg + FFT.getCendedDiference(SOUND_ID_G+24,CENTS);
        graphView.updateData(0, min, trg, max, sname);

        soundGenerator.generateSound(trg, 0);
        gen.setVisibility(View.VISIBLE);    
    }

    /**
     * Reached from the play button, from the other mode buttons when they switch play off, and
     * from mHandler's message 1.
     */
    public void playStop(){
        but_play.setImageDrawable(but_play_off);
        soundGenerator.play();
        gen.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on recordingThread2 until stopRecordingSound clears isRecording2. Each pass fills
     * sData, estimates a frequency, computes the target for the selected note with multiplier 6 -
     * OCTAVE, and posts the result. The array is allocated once per thread start with 200 spare
     * samples beyond dataSampleSize.
     */
    private void readAudioDataSound() {  
        short[] sData = new short[dataSampleSize+200];
        int read;
        final FFTHandler FFT =  new FFTHandler(xrate);

        while (isRecording2) {

            if (null != recorder) {
                read = recorder.read(sData, 0, dataSampleSize);

                if(read != AudioRecord.ERROR_BAD_VALUE){
                    recorder.read(sData, 0, dataSampleSize);
                }            
            }

            // The target is recomputed on every pass, so arrow or pad changes made while recording
            // show up on the next reading.
            final double freq = FFT.countFreqDouble(sData);
            final String sname =FFT.getSoundOptName(SOUND_ID_G-1,NAMEING);
            int oct =  6 - OCTAVE;
            float trg = FFT.soundFreq(oct*12+SOUND_ID_G,CENTS);
            final float min =trg - FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);
            final float max =trg + FFT.getCendedDiference(oct*12+SOUND_ID_G,CENTS);

            // Views may only be changed on the main thread, so the values are handed to it through
            // mHandler.
            mHandler.post(new Runnable() {

                public void run() {
                    updateUI_Continue((float)freq, sname, min, trg, max);
                }
            });
        }

    }

    /**
     * The reading is shown as a zero-padded whole part plus one decimal taken from the fraction.
     * For example, 82.41 gives "0082" and ".4", so the display shows 0082.4. Both formats follow
     * the default locale, so the separator can be a comma.
     */
    public void updateUI_PresentHZ(float freq, String sname, float min, float trg, float max){

        // A target outside 27..4186 leaves the whole display unchanged.
        if(trg < 27 || trg > 4186) return;

        int presentFq = (int) freq;
        float dec = freq-presentFq;

        String mm = String.format("%04d", presentFq);
        String dd = String.format("%.1f", dec);
        // Drops the leading zero of the fraction, "0.4" becoming ".4", which leaves the separator
        // and one digit.
        dd = dd.substring(1);
        mm = mm+dd; 
        tvFreq.setText(mm);
        tvSound.setText(sname);tvSound.postInvalidate();
        graphView.updateData(freq, min, trg, max, sname);   
    }

    public void updateUI_Continue(float freq, String sname, float min, float trg, float max){

        if(trg < 27 || trg > 4186) return;

        // Rounded to tenths first, so 440.96 carries to 441.0.
        int presentFq = Math.round(freq * 10) / 10;
        // On top of the target check, a detected pitch whose rounded whole-hertz part falls outside
        // 27..4186 is dropped. The readout then keeps its last value instead of showing it.
        if(presentFq<27||presentFq>4186)return;

        // Takes the tenths digit from the same rounded value. For example, 82.46 rounds to 825,
        // which gives 82 and 0.5, so the display shows 0082.5.
        float dec = Math.round(freq * 10) % 10 / 10f;

        String mm = String.format("%04d", presentFq);
        String dd = String.format("%.1f", dec);
        dd = dd.substring(1);
        mm = mm+dd; 
        tvFreq.setText(mm);
        tvSound.setText(sname);tvSound.postInvalidate();
        graphView.updateData(freq, min, trg, max, sname);       
    }

    /**
     * An existing recorder is restarted; otherwise one is searched for. If none can be built, the
     * method returns with no thread started, and initRecorder has already posted the alert.
     */
    private void startRecordingSound() {

        if (recorder != null) {
            recorder.startRecording();
        }
        else {
            initRecorder();
            if (recorder == null)return;
            recorder.startRecording();
        }

        // The flag is set before the thread starts so the reading loop runs from its first check.
        isRecording2 = true;
        recordingThread2 = new Thread(new Runnable() {


            public void run() {
                readAudioDataSound();
            }
        }, "AudioRecorder Thread");
        recordingThread2.start();
    }

    private void stopRecordingSound() {
        // The flag is cleared first so the loop ends after its current pass, and stop then halts
        // capture on the shared recorder.
        isRecording2 = false;
        if (recorder != null) {
            recorder.stop();
        }
        // The old pass is waited for, so it never reads next to a new thread or after release.
        try {
            if (recordingThread2 != null) recordingThread2.join();
        } catch (InterruptedException e) {
        }
    }


    /**
     * Runs on recordingThread until stopRecordingAuto clears isRecording. The note index comes
     * from the measured frequency through getSoundInd, and the name, target and window are all
     * derived from that index instead of from SOUND_ID_G.
     */
    private void readAudioDataAuto() {  
        short[] sData = new short[dataSampleSize+200];
        int read;
        final FFTHandler FFT =  new FFTHandler(xrate);

        while (isRecording) {

            if (null != recorder) {
                read = recorder.read(sData, 0, dataSampleSize);

                if(read != AudioRecord.ERROR_BAD_VALUE){
                    recorder.read(sData, 0, dataSampleSize);
                }            
            }

            final float freq = (float) FFT.countFreqDouble(sData);
            int i =FFT.getSoundInd(freq);
            if(i >72)i =39;// indices above 72 fall back to 39

            final String sname =FFT.getSoundOptNameFromSoundIndex(i,NAMEING);
            final float trg = FFT.soundFreq(i,CENTS);
            final float min =trg - FFT.getCendedDiference(i,CENTS);
            final float max =trg + FFT.getCendedDiference(i,CENTS);

            mHandler.post(new Runnable() {

                public void run() {
                    updateUI_Continue(freq, sname, min, trg, max);
                }
            });
        }

    }

    /**
     * Searches only when no recorder exists. On failure the alert is posted through mHandler so
     * the dialog is built on the main thread after the current callback ends.
     */
    public void initRecorder(){
        if(recorder==null){
            recorder = findAudioRecord();
        }

        if (recorder == null){
            mHandler.post(new Runnable() {

                public void run() {
                    alert("Cannot initialize recorder. \n Check your microphone.");
                }
            });

            isRecording = false;
        } 
    }

    /**
     * Setting the field to null lets a later initRecorder search again.
     */
    public void releaseRecorder(){
        if(recorder !=null){
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Each call first sends an "Error" analytics event and then shows a dialog whose only button
     * closes it.
     */
    void alert(String message) {

        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("Error")
        .setAction("Recorder init RecorderError")
        .build());

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }


    /**
     * Follows the same start pattern as startRecordingSound, but for the auto-mode thread and
     * flag.
     */
    private void startRecordingAuto() {

        if (recorder != null) {
            recorder.startRecording();
        }
        else {
            initRecorder();
            if (recorder == null)return;
            recorder.startRecording();
        }

        isRecording = true;
        recordingThread = new Thread(new Runnable() {

            public void run() {
                readAudioDataAuto();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    /**
     * Joining makes sure the auto thread has finished before another mode can start on the same
     * recorder.
     */
    private void stopRecordingAuto() {
        isRecording = false;
        if (recorder != null) {
            recorder.stop();
        }
        try {
            if (recordingThread != null) recordingThread.join();
        } catch (InterruptedException e) {
        }
    } 

    /**
     * Back is handled in priority order. An open more-apps fragment is closed first; on Honeycomb
     * and older the options menu opens; on newer versions the popup menu opens unless one is
     * already showing.
     */
    @Override
    public void onBackPressed() {
        if(canCommitFragments && viewPagerFragment != null){
            closeViewPagerFragment();
            return;
        }
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB)openOptionsMenu();
        else if(pw==null) menuExit();
    }

    /**
     * Runs the default back behaviour, bypassing the override above.
     */
    public void doBackPress(){
        super.onBackPressed();
    }

    /**
     * Builds the popup menu. Every option except rate dismisses it and clears pw before acting,
     * and the rate option leaves it open. The empty BitmapDrawable background, together with
     * setFocusable, lets a touch outside dismiss the popup.
     */
    private void menuExit(){
        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View pwLayout = inflater.inflate(R.layout.exit, null);
        pw = new PopupWindow(pwLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(new BitmapDrawable()); 

        pwLayout.findViewById(R.id.quit).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
                pw=null;
                doBackPress();
                finish();
            }
        });

        pwLayout.findViewById(R.id.rate).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                rateUs();
            }
        });

        pwLayout.findViewById(R.id.facebook).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                pw.dismiss();
                pw=null;
                goUrl(R.string.facebook_url);
            }
        });

        pwLayout.findViewById(R.id.website).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                pw.dismiss();
                pw=null;
                goUrl(R.string.website_url);
            }
        });


        pwLayout.findViewById(R.id.about).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                pw.dismiss();
                pw=null;
                MenuAbout();
            }
        });

        pwLayout.findViewById(R.id.menu_settings).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                pw.dismiss();
                pw=null;
                MenuSettings();
            }
        });

        pwLayout.findViewById(R.id.others).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pw.dismiss();
                pw=null;
                loadAdsMoreApps();
            }
        });



        // Handles dismissals that bypass the buttons, such as an outside touch or back, so pw
        // returns to null and the menu can open again.
        pw.setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                pw = null;
            }
        }
        );


        pw.setFocusable(true);
        pw.showAtLocation((View)findViewById(R.id.lay_root),Gravity.CENTER, 0, 0);          
    }

    /**
     * When the ad closes, the pages open on the next onResume; when no ad loads, they open at once
     * through openMoreApps.
     */
    private void loadAdsMoreApps() {
        pl.weldevo.netigenads.AdmobManager admobManager = pl.weldevo.netigenads.AdmobManager.getInstance(this);
        admobManager.settingsAdLoader(this);
        admobManager.onAddClosedCallback=new OnAddClosedCallback() {
            @Override
            public void addClosed() {
                openMoreAppsOnResume=true;
            }

            @Override
            public void notLoaded() {
                openMoreApps();
            }
        };
        admobManager.showFullScreenAndChangeFragments(true);
    }

    /**
     * Acts only on the tag "RateUsYes", and every other tag is ignored. A view routed here must
     * carry a String tag, because switching on a null string throws.
     */
    public void rateUsClick(View view){
        switch ((String)view.getTag())
        {
        case "RateUsYes":
            Utils.openMarketLink(this, getPackageName());
            break;

        default:
            break;


        }
    }

    /**
     * The market link is the concatenation of two string resources. The analytics event is sent
     * only after startActivity succeeds, and any exception shows the no-browser toast instead.
     */
    public void rateUs(){
        String url = getString(R.string.market_url);
        url+=getString(R.string.rate_package);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri u =Uri.parse(url);
        intent.setData(u);

        try{
            startActivity(intent);
            tracker.send(new HitBuilders.EventBuilder()
            .setCategory("Link")
            .setAction("Kliknięto rate me")
            .setLabel(url).build());
        }catch(Exception e){
            Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();  
        }

    }


    /**
     * Full-width popup whose OK button dismisses it and clears apw.
     */
    private void MenuAbout(){  

        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View pwLayout = inflater.inflate(R.layout.about, null);

        apw = new PopupWindow(pwLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        apw.setBackgroundDrawable(new BitmapDrawable());
        Button b1 = (Button)pwLayout.findViewById(R.id.buttonOK);
        b1.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                apw.dismiss();
                apw=null;                
            }
        });
        apw.setFocusable(true);
        apw.showAtLocation((View)findViewById(R.id.lay_root),Gravity.CENTER, 0, 0);            
    }

    private void MenuSettings(){  
        StartLoadingStuff();
    }

    /**
     * The SettingsActivity intent is handed to the ad manager instead of being started here.
     */
    private void StartLoadingStuff(){
        // load ads
        pl.weldevo.netigenads.AdmobManager admobManager = pl.weldevo.netigenads.AdmobManager.getInstance(this);
        admobManager.settingsAdLoader(getApplicationContext());
        Intent intent=new Intent(this, SettingsActivity.class);
        admobManager.showFullScreenIfAvailable(intent, true,true);
    }

    /**
     * OPTION_SET is read first so that getOption is called with it already set. Each value falls
     * back to the default given here when its key is absent.
     */
    private void loadSettings(){  

        SettingsActivity.OPTION_SET = appPrefs.getInt("OPTION_SET",0);

        sensitivity = appPrefs.getFloat(SettingsActivity.getOption(0), 1);
        octave = appPrefs.getInt(SettingsActivity.getOption(1), 3);
        hertz = appPrefs.getFloat(SettingsActivity.getOption(2), 0.0f);
        cPitch = appPrefs.getFloat(SettingsActivity.getOption(3), 0);
        nameing = appPrefs.getInt(SettingsActivity.getOption(4), 0);
        samples = appPrefs.getInt(SettingsActivity.getOption(5), 0);

        OCTAVE = octave;
        NAMEING = nameing;

        // Only a recorder built after this call gets a buffer sized from the new value; an
        // existing recorder keeps its old buffer size.
        dataSampleSize = (int) (sensitivity * 60000);
        FFTHandler.dataSize = (int) (sensitivity * 60000);

        // Label sets: 0 and 1 differ only in the fifth string, B versus H, and any other value
        // uses solfège names.
        if(nameing == 0){
            sound1.setText("E");sound2.setText("A");sound3.setText("D");
            sound4.setText("G");sound5.setText("B");sound6.setText("e1");
            pianoSound.setText("A");
        }else if(nameing == 1){
            sound1.setText("E");sound2.setText("A");sound3.setText("D");
            sound4.setText("G");sound5.setText("H");sound6.setText("e1");
            pianoSound.setText("A");
        }else {
            sound1.setText("mi");sound2.setText("la");sound3.setText("re");
            sound4.setText("sol");sound5.setText("si");sound6.setText("mi1");
            pianoSound.setText("la");
        }

        // Only values 2 to 6 change the label, so any other value keeps the previous text.
        if(octave == 2){   line.setText("small octave"); 
        }else if(octave == 3){   line.setText("1-line octave");
        }else if(octave == 4){   line.setText("2-line octave"); 
        }else if(octave == 5){   line.setText("3-line octave");
        }else if(octave == 6){   line.setText("4-line octave");
        }

        // Copied so FFTHandler's calculations and playSound use the current reference pitch and
        // sensitivity.
        FFTHandler.baseSound = SPL.hertz;
        FFTHandler.micSens = SPL.sensitivity;

    }

    /**
     * Writes three default settings sets, suffixed 1 to 3, only while init_opts is absent or true,
     * then sets it to false. commit writes the values synchronously.
     */
    private void setInitialSettings() {
        if(appPrefs.getBoolean("init_opts", true)){
            editor.putFloat("mic_sens1", 1);
            editor.putInt("octawe1", 3);
            editor.putFloat("hertz1", 440);
            editor.putFloat("concert1", 0);
            editor.putInt("note_name1", 0);
            editor.putInt("samp_sound1", 0);  

            editor.putFloat("mic_sens2", 1);
            editor.putInt("octawe2", 3);
            editor.putFloat("hertz2", 440);
            editor.putFloat("concert2", 0);
            editor.putInt("note_name2", 0);
            editor.putInt("samp_sound2", 0);

            editor.putFloat("mic_sens3", 1);
            editor.putInt("octawe3", 3);
            editor.putFloat("hertz3", 440);
            editor.putFloat("concert3", 0);
            editor.putInt("note_name3", 0);
            editor.putInt("samp_sound3", 0);   

            editor.putBoolean("init_opts", false);
            editor.commit();        
        }
    }




    /**
     * Only ActivityNotFoundException is caught here, and it shows the no-browser toast.
     */
    private void goUrl(int id){
        String url = getString(id);
        Intent brows = new Intent(Intent.ACTION_VIEW);
        Uri u =Uri.parse(url);
        brows.setData(u);

        try{
            startActivity(brows);
        }catch(ActivityNotFoundException e){
            Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();  
        }
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ABOUT, 0, getString(R.string.about));
        menu.add(0, MENU_RATE_ME, 0, getString(R.string.rate_me));
        menu.add(0, MENU_SETTINGS, 0, getString(R.string.settings));
        menu.add(0, MENU_FACEBOOK, 0, getString(R.string.facebook));
        menu.add(0, MENU_WEBSITE, 0, getString(R.string.website));
        menu.add(0, MENU_QUIT, 0, getString(R.string.quit));

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Unknown ids return false so the platform can handle them; quit runs the default back
        // behaviour and then finish.
        switch (item.getItemId()) {
        case MENU_ABOUT:
            MenuAbout();
            return true;
        case MENU_RATE_ME:
            String url = getString(R.string.market_url);
            url+=getString(R.string.rate_package);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri u =Uri.parse(url);
            intent.setData(u);

            try{
                startActivity(intent);
                tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Link")
                .setAction("Kliknięto rate me")
                .setLabel(url).build());
            }catch(Exception e){
                Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
            }
            return true;
        case MENU_SETTINGS:
            MenuSettings();
            return true;        
        case MENU_FACEBOOK:
            goUrl(R.string.facebook_url);
            return true;
        case MENU_WEBSITE:
            goUrl(R.string.website_url);
            return true;        
        case MENU_QUIT:
            doBackPress();
            finish();
            return true;
        }
        return false;
    }

    /**
     * The page index is set before the fragment is created so that the pager opens on page 1.
     */
    public void openMoreApps() {
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }

    /**
     * Does nothing while fragments cannot be committed. Exceptions are reported as analytics
     * events instead of being thrown.
     */
    private void openViewPager() {
        try {
            if(canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
            }
        } catch (Exception e){
            pl.weldevo.netigenads.AnalyticsTrackers.getInstance(this).get().send(new HitBuilders.EventBuilder()
            .setCategory("Catch exception")
            .setLabel("openViewPager(): " + e.getMessage())
            .build());
        }
    }

    /**
     * Clearing the field lets onBackPressed fall through to the menu on the next press.
     */
    private void closeViewPagerFragment() {
        if(viewPagerFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(viewPagerFragment);
            fragmentTransaction.commit();
            viewPagerFragment = null;
        }
    }

    ///////////////////////////////// G A
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        canCommitFragments = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        canCommitFragments = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(openMoreAppsOnResume) {
            openMoreApps();
            openMoreAppsOnResume=false;
        }

        loadSettings();
        if(bAutoClicked)startRecordingAuto();
        if(tSoundClicked)startRecordingSound();
        onBannerAdResume();

        initSoundPool();
        initStates();

        // Built with rate 0; only its name and frequency lookups are called here.
        FFTHandler FFT =  new FFTHandler(0);
        String sname =FFT.getSoundOptName(SPL.SOUND_ID_G-1,SPL.NAMEING);
        int oct =  6 - SPL.OCTAVE;
        float trg = FFT.soundFreq(oct*12+SPL.SOUND_ID_G, SPL.CENTS);
        float minFreq =  trg - FFT.getCendedDiference(oct*12+SPL.SOUND_ID_G,SPL.CENTS);
        float maxFreq = trg + FFT.getCendedDiference(oct*12+SPL.SOUND_ID_G,SPL.CENTS);

        updateUI_PresentHZ(0, sname, minFreq, trg, maxFreq);
        if(soundGenerator.wasPlaying){
            soundGenerator.play();
        }
        enableArrows(true);
    }

    private void onBannerAdResume() {
        // The banner area is sized to the smart-banner height for this screen plus 2 pixels, and
        // it spans the full width.
        int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this)+2;
        bannerLayout = (RelativeLayout)findViewById(R.id.adsLayout);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        layoutParams2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams2.height = bannerHeight;
        bannerLayout.setGravity(Gravity.TOP);
        bannerLayout.setLayoutParams(layoutParams2);

        pl.weldevo.netigenads.AdmobManager.getInstance(this).onBannerAdResume((RelativeLayout)findViewById(R.id.adsLayout));
    }

    private void onBannerAdPause() {
        pl.weldevo.netigenads.AdmobManager.getInstance(this).onBannerAdPause();
    }

    private void initStates() {
       
    }

    @Override
    protected void onPause() {
        // The pool is released here and rebuilt in onResume. The recorder is only stopped, and a
        // reading mode starts again in onResume with the settings loaded there.
        if(soundGenerator.looping)soundGenerator.stop();
        if(bAutoClicked)stopRecordingAuto();
        if(tSoundClicked)stopRecordingSound();
        releaseSoundPool();
        onBannerAdPause();
       
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The recorder is released only here; onPause just stops it.
        releaseRecorder();
        super.onDestroy();
    }


    /**
     * Assigned in onBannerAdResume each time the activity resumes.
     */
    private RelativeLayout bannerLayout;

    ////////////////////////////////////////////////////////// handler
    private Handler mHandler = new Handler() {
        // message 1 stops playback
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                playStop();
            }
        }
    };

    public AudioRecord findAudioRecord() {        
        // Combinations are tried from the highest rate down, 16-bit before 8-bit and mono before
        // stereo, since every reading treats the buffer as one channel. The first recorder that
        // reports STATE_INITIALIZED is returned. A combination the device rejects by throwing is
        // skipped by the empty catch.
        for (int rate : mSampleRates) {        
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {        
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {

                    try {

                        // The same size is used for every combination. For example, dataSampleSize
                        // 60000 gives 60500.
                        int bufferSize = dataSampleSize+500;

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {

                            AudioRecord recorder = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC, 
                                    rate, channelConfig, audioFormat, bufferSize);        
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                                // The noise suppressor requires API 16 or later and is attached to
                                // this recorder's audio session when the device offers one.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (NoiseSuppressor.isAvailable()){
                                        NoiseSuppressor ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                                        ns.setEnabled(true);
                                    }
                                }

                                // The chosen parameters are recorded so later FFTHandler instances
                                // use the real sample rate.
                                xrate = rate; xbufferSize = bufferSize;
                                xaudioFormat = audioFormat; xchannelConfig = channelConfig;

                                return recorder;
                            }
                            // A recorder that failed to initialize is released before the next
                            // combination is tried.
                            recorder.release();
                        }
                    }
                    catch (Exception e) {      

                    }
                }
            }
        }       
        // Reached when no combination works; initRecorder then shows the alert.
        return null;
    }
}
