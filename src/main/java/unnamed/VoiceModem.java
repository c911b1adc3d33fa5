/*
 * Drives a card reader over the phone's audio jack through the A01Kernel codec. open starts two
 * threads: one pulls modulated frames from the kernel and plays them on an AudioTrack, the other
 * records the microphone and hands samples to the kernel for decoding. write sends the paras block
 * once after each open, then a command, and polls the kernel status until delivery is reported.
 * read then gathers decoded bytes until one complete frame starting with 'M' is assembled. opened,
 * configured, needsConfig and cancelled are shared by these calls and the worker threads, so read
 * yields data only after a successful write.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.dspread.xnpos.A01Kernel;
import com.dspread.xnpos.VPos;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class VoiceModem extends VPos {

	private static final boolean DEBUG = true;
	private A01Kernel kernel = null;
	private boolean opened = false;
	private Thread playThread = null;
	private Thread recordThread = null;
	/**
	 * Volatile so a stop set by close is seen by the worker threads' loops.
	 */
	private volatile boolean recordStopped = false;
	private volatile boolean playStopped = false;
	/**
	 * Set only when write gets its delivery status; read returns an empty array while it is false.
	 */
	private boolean configured = false;
	/**
	 * True after construction and after each open, so the next write first runs sendConfig.
	 */
	private boolean needsConfig = false;
	
	private final int sampleRate = 44100;
	private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private int trackBufferSize;
	private int recordBufferSize;
	private int playBufSize = 2; // multiplier for the play buffer size
	private BassBoost bassBoost = null;

	private static VoiceModem instance;

	/**
	 * Lazily creates one shared instance; clearInstance drops it so the next call builds a fresh
	 * one.
	 */
	public static VoiceModem getInstance() {
		if (instance == null) {
			instance = new VoiceModem();
		}
		return instance;
	}

	private VoiceModem() {

		kernel = A01Kernel.getInstance();
		needsConfig = true;

	}

	/**
	 * Runs on every open. Each cast requires its key to be present with the matching boxed type; a
	 * missing key unboxes null and throws NullPointerException. The two thresholds go straight to
	 * the kernel, paras is kept for sendConfig, and audioControl decides whether startPlayback
	 * attaches a BassBoost.
	 */
	private void loadConfig() {
		
		// get parameters
		Hashtable<String, Object> map = ConfigStore.getAudioConfig();

		playBufSize = (Integer) map.get("PLAY_BUF_SIZE_COO");

		int audio_decode_config_index = (Integer) map
				.get("audio_decode_config_index");
		int positive = (Integer) map.get("positive");
		int negatvie = (Integer) map.get("negatvie");
		audioControl = (Boolean) map.get("audioControl");
		paras = (byte[]) map.get("paras");

		AppLog.debug("PLAY_BUF_SIZE_COO=" + playBufSize + ", positive="
				+ positive + ", negatvie=" + negatvie + ", audioControl=" + audioControl );
		AppLog.debug("paras[" + audio_decode_config_index + "]: "
				+ ByteUtil.bytesToHex(paras));

		kernel.java_set_jump_threshold_positive(positive, negatvie);

	}

	@Override
	public boolean open() {

		// Config is reloaded even when already open, so new thresholds reach the kernel, but the
		// audio objects are built only once per open.
		loadConfig();
		
		if (opened) {
			return true;
		}

		kernel.java_mobile_init();
		opened = true;
		configured = false;
		// Forces the next write to resend paras, because java_mobile_init has just reset the
		// kernel.
		needsConfig = true; // must send para first time

		if (DEBUG)
			AppLog.info("VposAudio: open");

		try {
			startPlayback(sampleRate, channelConfig, audioFormat,
					0.9F);
			startRecording(sampleRate, channelConfig, audioFormat);

			return true;
		} catch (Exception ex) {
			if (DEBUG)
				AppLog.info("VposAudio: open Exception");
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public void close() {
		if (DEBUG)
			AppLog.info("VposAudio: close");

		// Flags are set before the threads are joined, so the polling loops in sendConfig and
		// write and the worker loops exit on their next pass.
		cancelled = true;
		setStopped(true);
		stopRecording();
		stopPlayback();
		opened = false;
		setWriteSuccess(false);
	}

	/**
	 * Checked by sendConfig and write on each poll; close and a failing worker set it to abort
	 * them.
	 */
	private boolean cancelled = false;

	
	private byte[] paras = new byte[0];

	/**
	 * Sends paras and polls every 100 ms for kernel status 4. The inner counter fires on the
	 * eleventh poll (polls++ == 10), so each attempt waits about 1.1 s. A timeout resends paras.
	 * After the third timeout attemptsLeft is 0 and it returns false, so it gives up after about 3
	 * × 11 × 100 ms = 3.3 s.
	 */
	private boolean sendConfig() {
		if (DEBUG)
			AppLog.info("VposAudio: config>>>>>>>>>>>>>>>>>>>s");

		// send configure info
		configured = false;
		cancelled = false;
		try {
			kernel.java_mobile_init();

			kernel.java_mobile_para_cfg(paras);

			int attemptsLeft = 3;
			int polls;

			while (true) {
				polls = 0;
				while (true) {
					if (attemptsLeft == 0) {
						return false;
					}

					if (cancelled) {
						return false;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// The returned bytes are discarded here; only the status read after this call
					// is used.
					kernel.java_mobile_get_string();
					int state = kernel.java_mobile_pull_status();
					if (state == 4) {
						if (DEBUG) {
							AppLog.info("VposAudio: config state = " + state);
						}

						configured = true;
						return true;
					}
					if (polls++ == 10) {

						if (DEBUG) {
							AppLog.info("VposAudio: config error time out");
						}

						if (--attemptsLeft != 0) {

							AppLog.info("VposAudio: config java_mobile_continue_send_data ");
							
							kernel.java_mobile_para_cfg(paras);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sends one command frame and returns nothing; callers learn the result from setWriteSuccess,
	 * and read from configured. It polls like sendConfig but waits for status 3 with six attempts,
	 * up to about 6 × 11 × 100 ms = 6.6 s. A timeout calls continue_send_data instead of resending
	 * the frame.
	 */
	@Override
	public void write(byte[] data) {

		AppLog.debug("Write: " + ByteUtil.bytesToHex(data));
		
		setWriteSuccess(false);

		if (DEBUG)
			AppLog.info("VposAudio: write>>>>>>>>>>>>>>>>");

		try {
			// A failed config leaves needsConfig true, so the next write tries it again.
			if (needsConfig) {
				if (!sendConfig()) {
					configured = false;
					return;
				}
				needsConfig = false;
			}

			// Cleared before sending, so a read made while this write is in progress returns
			// empty.
			configured = false;
			cancelled = false;
			kernel.java_mobile_init();
			kernel.java_mobile_send_data(data);

			int attemptsLeft = 6;
			int polls;
			while (true) {
				polls = 0;
				while (true) {
					if (attemptsLeft == 0) {
						configured = false;
						return;
					}
					if (cancelled) {
						return;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					kernel.java_mobile_get_string();
					int state = kernel.java_mobile_pull_status();
					if (state == 3) {

						if (DEBUG)
							AppLog.debug("VposAudio: write state = " + state);

						configured = true;
						setWriteSuccess(true);
						return;
					}
					if (polls++ == 10) {
						if (DEBUG)
							AppLog.debug("VposAudio: write error time out");

						if (--attemptsLeft != 0) {
							
							AppLog.debug("VposAudio: write java_mobile_continue_send_data ");
							
							kernel.java_mobile_continue_send_data();
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			if (DEBUG)
				AppLog.info("VposAudio: write Exception");
		}

		// Reached only after an exception, since every other path returns inside the loops.
		configured = false;
		return;
	}

	/**
	 * Waits 100 ms, then every 500 ms appends kernel output to a 2048-byte buffer until a whole
	 * frame is held. A frame is 'M', a two-byte big-endian length, the body and one more byte, so
	 * its size is the length plus 4. For example, header 'M', 0x01, 0x90 gives 256 + 144 = 400, so
	 * 404 bytes are returned. needQuit ends the wait with an empty array.
	 */
	@Override
	public byte[] read() {

		try {

			// With no delivered write there is nothing to read, so an empty array is returned at
			// once.
			if (!configured) {
				if (DEBUG)
					AppLog.info("VposAudio: write error");
				return new byte[0];
			}
			
			byte[] head = new byte[3];
			byte[] ret = new byte[2048], backbuf;//读取返回数据
			int len, backlen = 0;
			
			try {
				Thread.sleep(100);

			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (DEBUG)
				AppLog.info("VposAudio: read >>>>" + needQuit());

			len = 0;
			// Resets the kernel's receive state before collecting a reply.
			kernel.java_mobile_init_receive();
			
			do {
				if (needQuit()) {
					if (DEBUG)
						AppLog.info("VposAudio: read is need Quit");
					
					return new byte[0];
				}
				try {

					Thread.sleep(500);
					

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				backbuf = kernel.java_mobile_get_string();

				if (backbuf != null && backbuf.length > 0) {
					System.arraycopy(backbuf, 0, ret, backlen, backbuf.length);
					backlen += backbuf.length;
				}else{
					// An empty read makes the kernel continue receiving.
					kernel.java_mobile_conntinue_receive();
				}
				// 看剩余长度长度是否可以组成一个完整的报文
				if (backlen > 3 && ret[0] == 'M') {
					AppLog.info("backlen = " + backlen);
					
					System.arraycopy(ret, 0, head, 0, 3);

					// Adds 256 to the low byte when Java reads it as negative; the high byte is
					// multiplied as stored.
					int len1 = head[2]<0?head[2]+256:head[2];
					int len2 = head[1] * 256;

					len = len1 + len2;
					AppLog.info("len = " + len);
					len = len + 3 + 1;
				}
			} while (len == 0 || backlen < len);
			
			//截取标准长度
			byte[] retparem = new byte[len];
			System.arraycopy(ret, 0, retparem, 0, len);
			return retparem;
		} catch (Exception e) {
			if (DEBUG)
				AppLog.info("VposAudio: read Exception");
		}
		return new byte[0];
	}

	/**
	 * The track buffer is the platform minimum times playBufSize from config, in streaming mode on
	 * the music stream. When audioControl is set, a BassBoost with strength 0 is attached to the
	 * track's audio session.
	 */
	private void startPlayback(int iSampleRate, int iChannelConfig,
			int iAudioFormat, float fVolume) {

		trackBufferSize = AudioTrack.getMinBufferSize(iSampleRate,
				iChannelConfig, iAudioFormat);

		this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, // sample
																					// rate
				iChannelConfig,
				iAudioFormat,
				trackBufferSize * playBufSize, // buffer size
				AudioTrack.MODE_STREAM); // streaming mode

		if (audioControl) {
			AppLog.info("----------------audio control is working now!----------------");

			bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());

			bassBoost.setStrength((short) 0);
			bassBoost.setEnabled(true);
		}

		// Cleared before the thread starts so its loop runs.
		playStopped = false;
		playThread = new Thread(new PlayAudioTask(audioTrack));
		playThread.start();
	}

	/**
	 * Interrupts the thread to cut short its 100 ms sleep and joins it. The task releases the
	 * AudioTrack itself, so only the reference is dropped here; the BassBoost is released here.
	 */
	private void stopPlayback() {
		playStopped = true;

		if (playThread != null) {
			try {
				playThread.interrupt();
				playThread.join();
				playThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bassBoost != null)
			bassBoost.release();

		audioTrack = null;
	}

	/**
	 * The record buffer is at least 4096 bytes, and the task reads chunks ten times that size:
	 * 40960 bytes when the platform minimum is below 4096.
	 */
	private void startRecording(int iSampleRate, int iChannelConfig,
			int iAudioFormat) {
		// Get the minimum buffer size required for the successful creation of
		// an AudioRecord object.
		recordBufferSize = AudioRecord.getMinBufferSize(iSampleRate,
				iChannelConfig, iAudioFormat);
		AppLog.info("startRecorder recBufSize=" + recordBufferSize);// For REC
		if (recordBufferSize < 4096) {
			recordBufferSize = 4096;
		}

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				iSampleRate, iChannelConfig, iAudioFormat, recordBufferSize);


		recordStopped = false;
		recordThread = new Thread(new RecordAudioTask(audioRecord,recordBufferSize*10));
		recordThread.start();// Start recording, in RecorderThread
	}

	private void stopRecording() {
		// Set before the join so the record loop exits; the task stops and releases the
		// AudioRecord itself.
		recordStopped = true;

		if (recordThread != null) {

			try {
				recordThread.interrupt();
				recordThread.join();
				recordThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		audioRecord=null;
	}
	
	/**
	 * Starts the recorder, then copies each non-empty read into an exact-size array for
	 * java_mobile_decode_audio until recordStopped. Any exception sets the same flags as close,
	 * which ends polling in sendConfig and write.
	 */
	class RecordAudioTask implements Runnable {

		private AudioRecord recorder;
		private int bufferSize;

		protected RecordAudioTask(AudioRecord audioRecorder,int bufSize) {
			recorder = audioRecorder;
			bufferSize = bufSize;
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}

		public void run() {
			try {
				recorder.startRecording();
				while (!recordStopped) {
					byte[] buffer = new byte[bufferSize];
					int bufferReadResult = recorder.read(buffer, 0, buffer.length); // Refresh the buffer data find out by "bufferReadResult".
					if(bufferReadResult>0){
						byte[] tmpBuf = new byte[bufferReadResult];
						System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
						kernel.java_mobile_decode_audio(tmpBuf);
					}
					
				}
				recorder.stop();
				recorder.release();

				AppLog.info("VposAudio: RecorderThread worker stopped");
			} catch (Exception e) {
				e.printStackTrace();
				if (DEBUG)
					AppLog.info("VposAudio: RecorderThread Exception");

				cancelled = true;
				setStopped(true);
				opened = false;
				setWriteSuccess(false);
			}
			recorder = null;
		}
	}

	// audio play thread
	class PlayAudioTask implements Runnable {

		private AudioTrack track;

		protected PlayAudioTask(AudioTrack audioTrack) {
			track = audioTrack;
		}

		public void run() {
			try {
				while (!playStopped) {
					byte[] passage = kernel.java_mobile_pull_audio_data();
					if (passage != null && passage.length > 0) {
						AppLog.debug("play audio len = " + passage.length);

						track.play();
						int state = track.write(passage, 0, passage.length);
						if (state != passage.length) {
							AppLog.debug("[VposAudio] audio play error: " + state);
						}
						Thread.sleep(100);

						track.stop();
					}

				}
				track.release();
				AppLog.info("VposAudio: PlayAudioThread worker stopped");

			} catch (Exception e) {
				e.printStackTrace();
				if (DEBUG)
					AppLog.info("VposAudio: PlayAudioThread Exception");

				cancelled = true;
				setStopped(true);
				opened = false;
				setWriteSuccess(false);
			}
			track = null;
		}
	}

	// /////////////////////// debugging //////////////////////////////////
	private void saveToSdCard(byte[] bytes, String audioFile) {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("voicemodem", "SD card is not avaiable/writeable right now.");
			return;
		}

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		sdf.format(date);

		String name = audioFile;
		String relName = "/sdcard/";
		File path = new File(relName);
		File file = new File(relName + name);

		try {
			if (!path.exists()) {
				Log.i("voicemodem", "Create the path:" + relName);
				path.mkdir();
			}
			if (!file.exists()) {
				Log.i("voicemodem", "Create the file:" + name);
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
			Log.e("voicemodem", "Error on writeFilToSD.");
			e.printStackTrace();
		}
	}

	/**
	 * Like saveToSdCard, but always appends to one fixed file in the external storage directory.
	 */
	private void saveFskToSd(byte[] data) {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("voicemodem", "SD card is not avaiable/writeable right now.");
			return;
		}

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		sdf.format(date);

		String mFilename = "VoiceModem_fskencoded_";
		String mRelPath = Environment.getExternalStorageDirectory() + "/";
		File path = new File(mRelPath);
		File file = new File(mRelPath + mFilename);

		try {
			if (!path.exists()) {
				Log.i("voicemodem", "Create the path:" + mRelPath);
				path.mkdir();
			}
			if (!file.exists()) {
				Log.i("voicemodem", "Create the file:" + mFilename);
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file, true);

			fos.write(data);

			fos.close();
		} catch (Exception e) {
			Log.e("voicemodem", "Error on writeFilToSD.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the next getInstance build a new object; the current one is not closed here.
	 */
	protected void clearInstance(){
		instance = null;
	}

	@Override
	public void setDeviceAddress(String deviceAddress) {
	}

	@Override
	public String getDeviceAddress() {
		return null;
	}

	@Override
	public void reset(){
	}
	@Override
	public boolean isOpen() {
		return opened;
	}

}
