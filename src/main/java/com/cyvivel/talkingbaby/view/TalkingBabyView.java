/*
 * Plays frame-by-frame animations on a custom Android view. Each frame is a bitmap read from the
 * app's files directory and each animation can have an MP3 from assets. Taps, drags and external
 * button codes switch the animation. onDraw draws the preloaded bitmap, drawPattern advances the
 * frame and repeat counters and preloads the next bitmap, and an invalidate runnable is reposted
 * after the frame's time less the load time. runAnimationNo is the central switch: it resets the
 * frame, maps animations 0-4 to their dressed +10 variants, starts or stops the MediaPlayer and
 * reschedules drawing. A head tap records through ExtAudioRecorder until quiet or 15 s, then plays
 * sound through OpenAL and loops the talk animation for a computed number of repeats.
 */
package com.cyvivel.talkingbaby.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivel.talkingbaby.utils.Consts;
import com.cyvivel.talkingbaby.utils.ExtAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.pielot.openal.SoundEnv;
import org.pielot.openal.Source;

public class TalkingBabyView extends View implements GestureDetector.OnGestureListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/**
	 * Preference key for the dressed flag; it is read in initApplication and onVisibilityChanged,
	 * and written when the view becomes hidden.
	 */
	public static final String IS_DRESSED = "is_dressed";
	private OnShowAdvListener onShowAdvListener;

	// interface to notify about changing animation
	public interface OnAnimationChangedListener {
		public void OnAnimationChanged(int animationNumber);
	}

	public OnAnimationChangedListener onAnimationChangedListener;

	public void setOnAnimationChangedListener(
			OnAnimationChangedListener onAnimationChangedListener) {
		this.onAnimationChangedListener = onAnimationChangedListener;
	}

	public void setOnShowAdvListener(OnShowAdvListener onShowAdvListener) {
		this.onShowAdvListener = onShowAdvListener;
	}

	public interface OnShowAdvListener {
		public void OnShowAdv(int animationNumber);
	}

	/**
	 * Unlike the other two constructors this one does not run initApplication, so the saved volume
	 * and dressed state, the paint setup, the gesture detector and the recording path stay unset.
	 */
	public TalkingBabyView(Context context) {
		super(context);
		this.context = context;
		try {
			prepareBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public TalkingBabyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initApplication();
	}

	public TalkingBabyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initApplication();
	}

	/**
	 * Dedicated handler for the amplitude poll, so that hiding the view can cancel just that
	 * runnable.
	 */
	private final Handler checkSoundHandler = new Handler();

	private Context context;

	private ExtAudioRecorder recorder;
	private boolean isRecording = false;

	private MediaPlayer mp;

	private final String FILE_NAME = "sound.wav";

	private boolean visible = true;

	/**
	 * currentFrame indexes a row of Consts.appAnimationFrames and currentAnimation selects the row
	 * (0-9, or 10-14 for dressed variants); currentRepeat counts completed loops of the row.
	 */
	private int currentFrame = 0;
	public int currentAnimation = 0;
	private int currentRepeat = 0;

	private Date startRecordingTime = null;

	private Bitmap animationBitmap = null;

	private final Runnable drawRunner = new InvalidateRunner();

	private Paint paint = new Paint();

	private float volume = 0.5f;

	private boolean button3WasPressed = false;

	private boolean isDressed = false;

	/**
	 * -1 means no talk playback is pending; otherwise it is the repeat count at which drawPattern
	 * ends the talk animation.
	 */
	private int animTalkRepeats = -1;

	private void initApplication() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as an integer percent, so 75 becomes 0.75f, the 0..1 range MediaPlayer.setVolume
		// takes.
		this.volume = settings.getInt("volume", 50) * 0.01f;

		this.isDressed = settings.getBoolean(IS_DRESSED, false);

		// After 2 s plays animation 1 with a random sound dzwiek1 to dzwiek5, since nextInt(5)
		// gives 0..4 and 1 is added.
		new Handler().postDelayed(new StartupAnimationRunner(), 2000);

		paint.setAntiAlias(true);
		paint.setColor(Color.argb(128, 128, 255, 255));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(10f);

		this.PATH_NAME = context.getFilesDir() + File.separator + FILE_NAME;

		gestureDetector = new GestureDetector(new TapGestureListener());

	}

	/**
	 * Posted once at startup to run the greeting animation.
	 */
	class StartupAnimationRunner implements Runnable {

		@Override
		public void run() {

			TalkingBabyView.this.runAnimationNo(1, 0,
					(new Random()).nextInt(5) + 1, 0);

		}

	}

	/**
	 * Loads bitmap for current frame in current animation and returns the
	 * milliseconds spent on loading it.
	 * 
	 * @return milis
	 * @throws IOException
	 */
	private long prepareBitmap() throws IOException {

		// measure time
		long milisStart = Calendar.getInstance().getTimeInMillis();

		// Reapplies the volume field to the current player on every frame load.
		if (mp != null)
			mp.setVolume(this.volume, this.volume);

		InputStream istr = null;
		try {
			String tmpName = String.format(Locale.getDefault(), "%d.jpg",
					Consts.appAnimationFrames[currentAnimation][currentFrame]);
			if (tmpName == null || tmpName.length() == 0) {

				return 0;
			}

			// openFileInput reads from the app's private files directory, not from assets.
			istr = context.openFileInput(tmpName);

			animationBitmap = BitmapFactory.decodeStream(istr);
			return Calendar.getInstance().getTimeInMillis() - milisStart;
		}
		catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// errors such as running out of memory while decoding are ignored
		} finally {
			if (istr != null)
				try {
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return Calendar.getInstance().getTimeInMillis() - milisStart;
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * Becoming visible restarts drawing, reloads the preferences and returns to idle with no
	 * sound; becoming hidden stops drawing, polling, playback and recording, then saves the
	 * dressed flag.
	 */
	public void onVisibilityChanged(int visibility) {
		visible = (visibility == View.VISIBLE);
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			if (this.visible) {
				post(drawRunner);
				this.volume = settings.getInt("volume", 50) * 0.01f;

				this.isDressed = settings.getBoolean(IS_DRESSED, false);

				if (mp != null) {
					mp.setVolume(volume, volume);
				}
				runAnimationNo(0, 0, -1, 0);

			} else {
				removeCallbacks(drawRunner);
				// The poll is cancelled together with stopping the recorder, so CheckSoundRunnable
				// cannot later call stopRecording on a recorder that was already reset.
				checkSoundHandler.removeCallbacks(checkSoundRunnable);
				if (mp != null && mp.isPlaying())
					mp.stop();
				if (isRecording) {
					recorder.stop();
					recorder.reset();
					isRecording = false;
					startRecordingTime = null;
				}

				settings.edit().putBoolean(IS_DRESSED, isDressed).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int screenWidth;
	private int screenHeight;

	/**
	 * Touch regions in view pixels, built in onSizeChanged; processTap and processMove need a
	 * layout pass before they are used.
	 */
	private Rect rAnim4;

	private Rect rHead;

	private Rect rAnim5;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		screenWidth = w;
		screenHeight = h;

		// Regions are fractions of the view size; a 1000x2000 view gives rAnim4 = (286, 986, 711,
		// 1552).
		rAnim4 = new Rect((int) (0.286 * screenWidth),
				(int) (0.493 * screenHeight), (int) (0.711 * screenWidth),
				(int) (0.776 * screenHeight));
		rAnim5 = new Rect((int) (0.747 * screenWidth),
				(int) (0.490 * screenHeight), (int) (0.905 * screenWidth),
				(int) (0.890 * screenHeight));

		rHead = new Rect((int) (0.208 * screenWidth),
				(int) (0.159 * screenHeight), (int) (0.708 * screenWidth),
				(int) (0.478 * screenHeight));

		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drops any queued draw so only one stays pending even when onDraw was triggered by
		// something other than drawRunner.
		removeCallbacks(drawRunner);
		// Read before drawPattern advances currentFrame, so this is the display time of the frame
		// being drawn now.
		int nextFrame = Consts.appAnimationTimes[currentAnimation][currentFrame];
		long milis = drawPattern(canvas);
		// Subtracts the time spent preloading the next bitmap; with a 200 ms frame and a 30 ms
		// load the next draw comes after 170 ms, and a load longer than the frame time redraws at
		// once.
		if (this.visible)
			postDelayed(drawRunner, milis > nextFrame ? 0 : nextFrame - milis);

	}

	private long drawPattern(Canvas c) {

		// Taken before prepareBitmap replaces the field, so the drawn image is the one loaded on
		// the previous pass.
		Bitmap bitmap = this.animationBitmap;
		int lastFrame = Consts.appAnimationFrames[currentAnimation].length - 1;
		Log.e("Anim-frame-repeat: ",

		String.valueOf(currentAnimation)
				+ "-"
				+ String.valueOf(currentFrame)
				+ "-"
				+ String.valueOf(currentRepeat)
				+ "   "
				+ String.valueOf(Consts.appAnimationFrames[currentAnimation][currentFrame]));

		if (currentFrame < lastFrame) {
			currentFrame++;
		} else {
			currentFrame = 0;
		}

		// A wrap to frame 0 marks one full loop of the animation.
		if (currentFrame == 0) {

			// Ends talk playback: the view goes idle, and 2 s later TalkFinishedRunner plays
			// animation 1 with a random sound.
			if (currentRepeat == animTalkRepeats) {
				animTalkRepeats = -1;
				runAnimationNo(0, 0, -1, 0);
				new Handler().postDelayed(new TalkFinishedRunner(), 2000);

			}
			// play the end of animation and then relese the animation to be
			// able to diable/enable button

			if (currentRepeat >= Consts.appAnimationRepeats[currentAnimation]
					&& Consts.appAnimationRepeats[currentAnimation] >= 0) {
				// Reached when the repeat limit is non-negative and met; with a limit of 2 the
				// wraps move currentRepeat 0→1→2 and the third wrap lands here, so the animation
				// plays three times. A negative limit loops until something else switches
				// animation.
				runAnimationNo(0, 0, -1, 0);

				currentRepeat = 0;
			} else {
				currentRepeat++;
			}

		}

		// With a null source rect the whole bitmap is scaled to fill the view, without keeping its
		// aspect ratio.
		Rect dst = new Rect(0, 0, screenWidth, screenHeight);

		if (bitmap != null) {
			c.drawBitmap(bitmap, null, dst, null);

		}
		long milis;
		try {
			milis = this.prepareBitmap();
		} catch (IOException e) {
			e.printStackTrace();
			milis = 0;
		}

		return milis;
	}

	public void runAnimationNo(int animationNumber, int start,
			int selectedSoundNo, int delay) {
		currentFrame = start;
		currentAnimation = animationNumber;

		// Only animations 0-4 have dressed variants at +10; the listener below still receives the
		// undressed number.
		if (isDressed
				&& (animationNumber == 0 || animationNumber == 1
						|| animationNumber == 2 || animationNumber == 3 || animationNumber == 4)) {
			currentAnimation = animationNumber + 10;
		}

		// -1 means silence, and any sound still playing is stopped.
		if (selectedSoundNo != -1) {

			createPlayer(
					String.format(Locale.getDefault(), "dzwiek%d.mp3",
							selectedSoundNo), delay);

		} else if (mp != null && mp.isPlaying()) {
			mp.stop();
		}

		removeCallbacks(drawRunner);
		try {
			// Loads the first frame now so the next onDraw already shows the new animation.
			prepareBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}

		postDelayed(drawRunner, delay);

		if (onAnimationChangedListener != null)
			onAnimationChangedListener.OnAnimationChanged(animationNumber);
	}

	/**
	 * Posting this triggers onDraw, which reposts it, forming the animation loop.
	 */
	public class InvalidateRunner implements Runnable {

		public void run() {

			TalkingBabyView.this.invalidate();

		}
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// GestureDetector passes the initial down event here, which is why processTap checks
			// for ACTION_DOWN.
			TalkingBabyView.this.processTap((int) e.getX(), (int) e.getY(),
					e.getAction());
			return super.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Moves go to processMove. Lifting the finger while animation 4 or 14 plays a sound stops both
	 * and returns to idle. Other events feed the gesture detector, and returning true keeps the
	 * rest of the gesture coming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_MOVE)
			processMove((int) event.getX(), (int) event.getY(),
					event.getAction());
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mp != null && mp.isPlaying()
					&& (currentAnimation == 4 || currentAnimation == 14)) {
				mp.stop();
				runAnimationNo(0, 0, -1, 0);
				currentRepeat = 0;
			} else
				gestureDetector.onTouchEvent(event);
		} else {
			gestureDetector.onTouchEvent(event);
		}

		return true;

	}

	private void processTap(int x, int y, int action) {
		// Taps count only while idle (0 or 10): the belly region plays animation 3 with a random
		// sound 11-14.
		if (rAnim4.contains(x, y)
				&& (currentAnimation == 0 || currentAnimation == 10)
				&& action == MotionEvent.ACTION_DOWN) {
			runAnimationNo(3, 0, (new Random()).nextInt(4) + 11, 0);

		}
		// A head tap starts recording only when no sound is playing; startRecording then switches
		// to animation 2.
		if (rHead.contains(x, y)
				&& (currentAnimation == 0 || currentAnimation == 10)
				&& action == MotionEvent.ACTION_DOWN
				&& (mp == null || !mp.isPlaying())) {
			new Handler().postDelayed(new StartRecordingRunner(), 50);
		}

	}

	private void processMove(int x, int y, int action) {
		// Dragging over rAnim5 while idle starts animation 4 with sound 15.
		if (rAnim5.contains(x, y)
				&& (currentAnimation == 0 || currentAnimation == 10)
				&& MotionEvent.ACTION_MOVE == action) {

			runAnimationNo(4, 0, 15, 0);

		} else if (rAnim5.contains(x, y)
				&& (currentAnimation == 4 || currentAnimation == 14)
				&& MotionEvent.ACTION_MOVE == action && mp == null) {

			// While animation 4 already runs it restarts only after onCompletion has cleared mp,
			// so a continuing drag replays the sound once it ends instead of restarting on every
			// move event.
			runAnimationNo(4, 0, 15, 0);

		}

	}

	public void onButtonPressed(int clickedButton) {
		Log.e("Clicked Button:", String.valueOf(clickedButton));
		// Code 1 toggles dressed and redraws idle so the +10 mapping takes effect, code 3
		// alternates between animations 6 and 7, and code 7 returns to idle; code 6 and unknown
		// codes do nothing.
		switch (clickedButton) {
		case 1:
			isDressed = !isDressed;
			runAnimationNo(0, 0, -1, 0);
			break;
		case 2:
			runAnimationNo(5, 0, 16, 0);
			break;
		case 3:
			if (button3WasPressed) {
				runAnimationNo(7, 0, 18, 0);
				button3WasPressed = false;

			} else {
				runAnimationNo(6, 0, 17, 0);
				button3WasPressed = true;
			}

			break;

		case 4:
			runAnimationNo(8, 0, 19, 0);
			break;
		case 5:
			runAnimationNo(9, 0, 20, 0);
			break;
		case 7:
			runAnimationNo(0, 0, -1, 0);
			break;
		default:
			break;
		}

	}

	private class CheckSoundRunnable implements Runnable {
		@Override
		public void run() {
			// Once recording has stopped elsewhere, the poll ends without reposting itself.
			if (TalkingBabyView.this.isRecording) {
				int curAmp = TalkingBabyView.this.recorder.getMaxAmplitude();

				// A positive amplitude under 500 counts as quiet and ends recording, as does 15 s
				// of length; a reading of 0 does not stop it.
				if ((curAmp > 0 && curAmp < 500)
						|| TalkingBabyView.this.recordingMilis() > 15000)
					stopRecording();
				else
					TalkingBabyView.this.checkSoundHandler.postDelayed(this,
							100);
			}

		}
	}

	private Runnable checkSoundRunnable = new CheckSoundRunnable();
	private String PATH_NAME;

	private class StartRecordingRunner implements Runnable {

		@Override
		public void run() {
			TalkingBabyView.this.startRecording();

		}
	}

	/**
	 * Starts recording; the recording state is first checked after one second
	 * and then every 100ms.
	 */
	private void startRecording() {
		try {

			recorder = ExtAudioRecorder.getInstance(false);

			recorder.setOutputFile(PATH_NAME);
			recorder.prepare();
			recorder.start();
			isRecording = true;
			startRecordingTime = new Date();
			runAnimationNo(2, 0, -1, 0);
			checkSoundHandler.postDelayed(checkSoundRunnable, 1000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops recording, plays the recorded sound with raised pitch and gain,
	 * calculates the number of repeats of the talk animation and runs it.
	 */
	private void stopRecording() {

		// Recording length, used to size the talk animation below.
		long milisSound = (new Date()).getTime() - startRecordingTime.getTime();
		recorder.stop();
		recorder.reset();

		isRecording = false;
		startRecordingTime = null;

		try {
			// create sound object
			SoundEnv env = SoundEnv.getInstance(context);
			int sound = env.addBuffer("sound");
			Source s = env.addSource(sound);
			s.setPitch(1.5f);
			s.setGain(1.3f);

			s.play(false);

			// The recording file is deleted right after playback starts.
			context.deleteFile(FILE_NAME);
			// calculate number of repeat for sound for full talking patterns
			int dekRepeats = (int) Math
					.floor((int) (milisSound - 200.0
							* Math.floor(milisSound
									/ (Consts.appAnimationFrames[1].length * 200)))
							/ 200 / Consts.appAnimationFrames[1].length);
			// Resets the counter so the talk repeats are counted from zero.
			currentRepeat = 0;
			// With 5 frames in animation 1 and 2300 ms of sound, 2300/1000 = 2, so 2300 - 400 =
			// 1900, and 1900/200/5 = 1 = dekRepeats; ceil(2.3) = 3, so animTalkRepeats = 3 - 1 + 1
			// = 3.
			animTalkRepeats = (int) Math.ceil(milisSound
					/ (Consts.appAnimationFrames[1].length * 200.0))
					- dekRepeats + 1;

			Log.e("==== REPEATS:", String.valueOf(animTalkRepeats));
			runAnimationNo(1, 0, -1, 0);

		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 
	 * @return returns actual recording milis length
	 */
	public long recordingMilis() {
		// -1 while not recording, so the 15 s check in the poll stays false.
		if (startRecordingTime == null)
			return -1;
		return (new Date()).getTime() - startRecordingTime.getTime();

	}

	/**
	 * Creates MediaPlayer which will play file from assets in context with
	 * delay.
	 * 
	 * @param soundName
	 * @param delay
	 */
	public void createPlayer(String soundName, int delay) {

		try {

			// Any previous player is released first; only the newest one gets its callbacks.
			if (mp != null)
				mp.release();
			mp = new MediaPlayer();

			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);

			// Sounds come from assets; preparation is deferred by delay and onPrepared starts
			// playback once the player is ready.
			AssetFileDescriptor obj = context.getAssets().openFd(soundName);
			if (mp != null && obj != null) {

				mp.setDataSource(obj.getFileDescriptor(), obj.getStartOffset(),
						obj.getLength());

				obj.close();
				mp.setVolume(volume, volume);

				Log.e("Prepare", "prepare");
				new Handler().postDelayed(new PrepareAsyncRunner(), delay);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private class PrepareAsyncRunner implements Runnable {

		@Override
		public void run() {
			mp.prepareAsync();

		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {

		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer player) {

		// Animations 5-9 are the button animations; when their sound ends the ad listener receives
		// the animation number.
		if (currentAnimation >= 5
				&& currentAnimation <= 9)
			onShowAdvListener.OnShowAdv(currentAnimation);

		runAnimationNo(0, 0, -1, 0);
		// Clearing the player here marks that no sound is active, which processMove and
		// processTap rely on.
		player.release();
		mp = null;

	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Log.e("error", "Error");
		// Returning false makes MediaPlayer call onCompletion afterwards, so an error still
		// returns the view to idle and releases the player.
		return false;
	}

	private class TalkFinishedRunner implements Runnable {
		@Override
		public void run() {
			// Replies after talking with a random sound dzwiek6 to dzwiek10.
			runAnimationNo(1, 0, (new Random()).nextInt(5) + 6, 0);

		}
	}
}
