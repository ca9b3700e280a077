/*
 * Records one gameplay clip into its own folder under a base directory and holds the metadata and
 * upload state used to share it. The constructor creates a randomly named folder, prunes older
 * folders listed in a manifest file and appends its own, and from API 18 opens a platform muxer on
 * the MP4 path. Encoded samples come from a writer through start, then writeVideoSample and
 * writeAudioSample, then stop. Below API 18 they go to raw H.264 and ADTS-framed AAC files, which
 * stop muxes into the MP4 on a background thread with a timeout. The lock object and the started
 * flag order these calls, and after finishing a JPEG thumbnail is saved beside the video and a
 * listener hears whether it finished or failed.
 */
package com.norratia.android;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class Video {
    /**
     * May be null; every callback site checks it before calling onVideoFinished or onVideoFailed.
     */
    VideoStatusListener listener;
    private VideoWriter writer;

    private Uploader uploader;

    /**
     * Guards the muxer, raw streams and started flag across start, the write methods, stop and
     * filesExist; writeAudioSample takes it only in its muxer branch.
     */
    private Object lock = new Object();

    // Metadata associated with the Video
    JSONObject metadata;
    // YouTube description
    String youtubeDescription;
    // YouTube keywords
    String youtubeKeywords;
    // Facebook description
    String facebookDescription;
    // Twitter description
    String twitterDescription;
    // Level
    String level;
    // Score
    double score;

	/**
	 * The constructor starts each Video at KC_UPLOAD_READY, with part 0, no upload ID and no
	 * retries.
	 */
	public enum VideoUploadStatus {
		KC_UPLOAD_READY,		// Ready for upload
		KC_UPLOAD_STARTED,		// Upload has been initiated
		KC_UPLOAD_S3_CREDENTIALS,
		KC_UPLOAD_S3_THUMBNAIL,
		KC_UPLOAD_S3_UPLOADED,
		KC_UPLOAD_POST_S3_POST,
		KC_UPLOAD_COMPLETED
	}

	/**
	 * Replaces the whole metadata object and drops earlier keys; if the string is not valid JSON
	 * the JSONObject constructor throws and the previous object stays.
	 */
	public void setMetadataDict(String obj) throws org.json.JSONException {
        metadata = new JSONObject(obj);
    }
    /**
     * Each setter overwrites any value already under the key; org.json rejects a NaN or infinite
     * double with JSONException.
     */
    public void setMetadata(String key, long value) throws org.json.JSONException { metadata.put(key, value); }
    public void setMetadata(String key, int value) throws org.json.JSONException {
        metadata.put(key, value);
    }
    public void setMetadata(String key, double value) throws org.json.JSONException {
        metadata.put(key, value);
    }
    public void setMetadata(String key, String value) throws org.json.JSONException {
        metadata.put(key, value);
    }
    public void setMetadata(String key, boolean value) throws org.json.JSONException {
        metadata.put(key, value);
    }
    public void setYoutubeDescription(String desc) {
        youtubeDescription = desc;
    }
    public void setYoutubeKeywords(String desc) {
        youtubeKeywords = desc;
    }
    public void setFacebookDescription(String desc) {
        facebookDescription = desc;
    }
    public void setTwitterDescription(String desc) {
        twitterDescription = desc;
    }
    public void setLevel(String lvl) {
        level = lvl;
    }
    public void setScore(double scr) {
        score = scr;
    }
    /**
     * Each getter throws JSONException when the key is missing or its value cannot be converted to
     * the requested type.
     */
    public int getMetadataInt(String key) throws org.json.JSONException {
        return metadata.getInt(key);
    }
    public long getMetadataLong(String key) throws org.json.JSONException {
        return metadata.getLong(key);
    }
    public double getMetadataDouble(String key) throws org.json.JSONException {
        return metadata.getDouble(key);
    }
    public String getMetadataString(String key) throws org.json.JSONException {
        return metadata.getString(key);
    }
    public boolean getMetadataBoolean(String key) throws org.json.JSONException {
        return metadata.getBoolean(key);
    }
    public String getYoutubeDescription() {
        return youtubeDescription;
    }
    public String getYoutubeKeywords() {
        return youtubeKeywords;
    }
    public String getFacebookDescription() {
        return facebookDescription;
    }
    public String getTwitterDescription() {
        return twitterDescription;
    }
    public String getLevel() {
        return level;
    }
    public double getScore() {
        return score;
    }

    public int uploadedPart;

    /**
     * ID of the current upload.
     */
    public String uploadId;

    String appId;

    double duration;
    String thumbnailBucketName;
    String addedAt;
    String videoId;
    String thumbnailUrl;
    String title;
    String videoUrl;
    String gameName;
    String videoBucketName;

    /**
     * The status of the current S3 upload.
     */
    public VideoUploadStatus uploadStatus;

    /**
     * Number of times this upload has been retried.
     */
    public int uploadRetryCount;

    public String[] etags;

    private int videoTrackIndex;
    private int audioTrackIndex;
    private MediaMuxer muxer;
    boolean recording;
    /**
     * The raw path sets this from the background muxing thread, so volatile makes the write
     * visible to other threads.
     */
    volatile boolean finished;
    private boolean hasAudio;

    String folderName;

    public boolean thumbnailUploaded;

	/**
	 * Static and shared by every Video and the manifest; while null, getBaseDirectory falls back
	 * to the Movies folder on external storage.
	 */
	private static String baseDirectory = null;

    private boolean started;
    private BufferedOutputStream videoStream;
    private BufferedOutputStream audioStream;
    /**
     * Chosen in start from the audio sample rate, for example 4 for 44100 Hz, and placed in the
     * third ADTS header byte of each audio packet.
     */
    private int audioRateIndex;

    private com.googlecode.mp4parser.authoring.Movie movie;
    private com.googlecode.mp4parser.authoring.tracks.H264TrackImpl videoTrack;
    private com.googlecode.mp4parser.authoring.tracks.AACTrackImpl audioTrack;
    private com.coremedia.iso.boxes.Container container;
    private FileOutputStream muxerStream;
    private FileChannel fileChannel;

    /**
     * Builds a 16-character ID from 62 letters and digits, with a Random seeded by the current
     * time in milliseconds cast to int.
     */
    private static String generateRandomId() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    	int seed = (int) new Date().getTime();

        Random random = new Random(seed);
        String id="";
        int n = chars.length();
        for(int i=0;i<16;i++)
        {
        	// Java's % keeps the sign of nextInt, so adding n and taking % again maps any value
        	// into 0..61; for example -5 gives -5, then 57, then 57, which is the digit 5.
        	int k = (random.nextInt() % n + n) % n;
        	id +=(chars.substring(k, k+1));
        }
        return id;
    }

    /**
     * The writer that will feed samples is linked through writer.setOutput(this) before any
     * recording starts.
     */
    Video(VideoWriter vWriter) {

        // Create video folder
        writer=vWriter;
        folderName = generateRandomId();
        String videoDir = getVideoDirectory();
        File videoFolder = new File(videoDir);
        // mkdir creates only the last path element, so the base directory must already exist; its
        // result is not checked.
        videoFolder.mkdir();
        
        // Initialize upload state
        uploadedPart = 0;
        uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
        uploadId = null;
        uploadRetryCount = 0;
        writer.setOutput(this);

        // Initialize metadata
        metadata = new JSONObject();

        // Set default metadata
        youtubeDescription = "Check out my awesome gameplay.";
        facebookDescription = "Check out my awesome gameplay.";
        twitterDescription = "Check out my awesome gameplay.";
        youtubeKeywords = "Mobile Games, Recording, Norratia, Android";

        // Each non-null default from the static getters replaces the built-in text; a null keeps
        // it.
        if (Norratia.getDefaultYoutubeDescription() != null ){
            youtubeDescription = Norratia.getDefaultYoutubeDescription();
        }
        if (Norratia.getDefaultFacebookDescription() != null ){
            facebookDescription = Norratia.getDefaultFacebookDescription();
        }
        if (Norratia.getDefaultTwitterDescription() != null ){
            twitterDescription = Norratia.getDefaultTwitterDescription();
        }
        if (Norratia.getDefaultYoutubeKeywords() != null ){
            youtubeKeywords = Norratia.getDefaultYoutubeKeywords();
        }

        level = "1";
        score = 1000.0;

        // The folder already exists but is not yet in the manifest when it is read, so pruning
        // leaves it alone and its line is appended afterwards.
        updateManifest(this);

        // Use MediaMuxer if supported (API level 18 or later).
        try {
    		// On API 18 and later the MP4 is written directly; below that, start writes raw H.264
    		// and AAC files that stop muxes afterwards.
    		if (supportsMuxer()) {
    	        String videoFile = getVideoPath();
    	        muxer = new MediaMuxer(videoFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    		}
    	} catch (IOException e) {
    		// The muxer stays null; start then fails the recording.
    		e.printStackTrace();
    	}
    }

    /**
     * Deletes children first and then the emptied directory, and reports success by whether the
     * path still exists, so a path that never existed gives true. Any exception, such as list()
     * returning null for an unreadable directory, gives false.
     */
    static boolean deleteRecursively(File f) {
        try {
            if (f.isDirectory()) {
                if (f.list().length == 0)
                    f.delete();
                else {
                    for (String child: f.list()) {
                        deleteRecursively(new File(f, child));
                    }
                    if (f.list().length == 0)
                        f.delete();
                }
            } else {
                f.delete();
            }
            return !f.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The manifest holds one line per recording, a millisecond timestamp and a folder name
     * separated by whitespace. Each listed folder is deleted unless Uploader reports it uploading;
     * lines for folders kept or not fully deleted are written back and lines with fewer than two
     * fields are dropped. For example, lines for A (uploading) and B (deleted) leave A's line plus
     * the new one.
     */
    private static void updateManifest(Video video) {
        File manifestFile;
        String contentsToWrite = "";
        String line;
        BufferedReader br = null;

        try {
            manifestFile = new File(getBaseDirectory() + "/norratia-manifest.txt");
            // A missing manifest is created empty so the reader below can open it.
            if (!manifestFile.exists())
                manifestFile.createNewFile();
            br = new BufferedReader(new FileReader(manifestFile));
            while ((line = br.readLine()) != null) {
                String[] components = line.split("\\s+");
                if (components.length >= 2) {
                    String folderName = components[1];
                    String folderPath = getBaseDirectory() + '/' + folderName;
                    // A folder that is still uploading is not deleted; its line is kept so it is
                    // cleaned up later.
                    if (!Uploader.isUploading(folderName)) {
                        boolean deleted = deleteRecursively(new File(folderPath));
                        if (!deleted)
                            contentsToWrite += line + "\n";
                    } else
                        contentsToWrite += line + "\n";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (br != null) br.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        try {
            manifestFile = new File(getBaseDirectory() + "/norratia-manifest.txt");
            // Passing false overwrites the file, so only the filtered lines and the new entry
            // remain.
            FileWriter fw = new FileWriter(manifestFile, false);
            fw.write(contentsToWrite);
            fw.write(new Date().getTime() + " " + video.folderName + "\n");
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(VideoStatusListener videoListener) {
        this.listener = videoListener;
    }

	/**
	 * Every choice between the muxer path and the raw-file path in this class goes through this
	 * check.
	 */
	static boolean supportsMuxer() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return true;
		else
			return false;
	}

	/**
	 * Only the first call that opens the output has an effect until stop clears started, so the
	 * muxer tracks are added once per recording.
	 */
	final void start(MediaFormat videoFormat, MediaFormat audioFormat) {
		synchronized (lock) {
			if (started) return;

	    	if (supportsMuxer()) {
	    		// Without a muxer the MP4 file could not be created: the recording fails and started
	    		// stays false, so nothing is written.
	    		if (muxer == null) {
	    			if (listener != null) listener.onVideoFailed(this);
	    			return;
	    		}
				// Add a track for each encoded stream.
	    		videoTrackIndex = muxer.addTrack(videoFormat);
	    		// A null audio format records video only; writeAudioSample then drops every sample
	    		// because hasAudio is false.
	    		hasAudio = (audioFormat != null);
	    		if (hasAudio)
	    			audioTrackIndex = muxer.addTrack(audioFormat);

				// Tell the MediaMuxer to begin muxing.
				muxer.start();
			} else {
				try {
			        String videoFile = getH264Path();
					File video = new File(videoFile);
					videoStream = new BufferedOutputStream(new FileOutputStream(video));

					// In the raw path, audio depends on the writer having an audio input rather
					// than on audioFormat.
					hasAudio = (writer.audioInput != null);
					if (hasAudio) {
						int samplingRate = writer.audioSource.getSampleRate();


	        		    // Maps the sample rate to the index written into each ADTS header; for
	        		    // example 44100 gives 4 and 8000 gives 11, and any other rate gives -1.
	        		    switch (samplingRate)
	        		    {
		        		    case 96000: audioRateIndex = 0; break;
		        		    case 88200: audioRateIndex = 1; break;
		        		    case 64000: audioRateIndex = 2; break;
		        		    case 48000: audioRateIndex = 3; break;
		        		    case 44100: audioRateIndex = 4; break;
		        		    case 32000: audioRateIndex = 5; break;
		        		    case 24000: audioRateIndex = 6; break;
		        		    case 22050: audioRateIndex = 7; break;
		        		    case 16000: audioRateIndex = 8; break;
		        		    case 12000: audioRateIndex = 9; break;
		        		    case 11025: audioRateIndex = 10; break;
		        		    case 8000: audioRateIndex = 11; break;
		        		    case 7350: audioRateIndex = 12; break;
		        		    default: audioRateIndex = -1;
	        		    }

	        		    // An unsupported rate drops audio but keeps recording video instead of
	        		    // failing.
	        		    if (audioRateIndex < 0) {
	        		    	hasAudio = false;
	        		    	Norratia.log.logWarning("Unsupported audio frequency. Disabling audio.");
	        		    } else {
		        	        String audioFile = getAudioPath();
		        			File audio = new File(audioFile);
		        			audioStream = new BufferedOutputStream(new FileOutputStream(audio));
	        		    }

					}
				} catch (java.io.IOException e) {
					e.printStackTrace();
					// The raw files could not be opened: as above, the recording fails.
					if (listener != null) listener.onVideoFailed(this);
					return;
				}
			}

			// Set only after every output opened, so a failure above leaves it false and a later
			// call can try again.
			started = true;
		}
	}

	/**
	 * The buffer is narrowed to the encoder's range before locking, so both branches read exactly
	 * bufferInfo.size bytes from bufferInfo.offset.
	 */
	final void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		buffer.position(bufferInfo.offset);
		buffer.limit(bufferInfo.offset + bufferInfo.size);

		synchronized (lock) {
			// Nothing is written unless start opened the output.
			if (!started) return;

	    	if (supportsMuxer()) {
				// Skip codec config buffers.
	            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					return;

		    	if (bufferInfo.size != 0) {
					muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
				}
			} else {
				// Only the muxer branch skips codec config buffers, so the raw H.264 file receives
				// every buffer, config included, and the H.264 track reader in stop parses this
				// stream.
				byte[] data = new byte[bufferInfo.size];
				buffer.get(data);

				try {
					videoStream.write(data, 0, data.length);
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	final void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		buffer.position(bufferInfo.offset);
		buffer.limit(bufferInfo.offset + bufferInfo.size);

		// Empty buffers return before any other check, in both branches.
		if (bufferInfo.size <= 0) return;		

		// Only the muxer call below takes the lock; the raw branch checks these flags and writes
		// without it.
		if (hasAudio && started) {
			if (!supportsMuxer()) {
					try {
						// Each packet carries its own 7-byte header, so packetLen counts header
						// plus payload: a 200-byte frame gives 207.
						byte[] data = new byte[7 + bufferInfo.size];

						// Write the ADTS header at the start of the data packet
						int packetLen = data.length;
						int samplingRateIndex = audioRateIndex;
						// The channel count is split between bytes 2 and 3; with AACObjectLC (2),
						// index 4 and two channels, byte 2 is 64 + 16 + 0 = 80.
						int channelConf = writer.getChannelCount();

					    // fill in ADTS data
					    data[0] = (byte) 0xFF;
					    data[1] = (byte) 0xF9;
					    // The 7-byte ADTS header is built here: the profile goes in the top two
					    // bits, the sampling-rate index from start in the next four, and the rest
					    // carries channel and length bits.
					    data[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (samplingRateIndex << 2) + (channelConf >> 2));
					    data[3] = (byte) (((channelConf & 3) << 6) + (packetLen >> 11));
					    // For packetLen 207, byte 3 is (2 << 6) + (207 >> 11) = 128, byte 4 is 207
					    // >> 3 = 25, and byte 5 is (7 << 5) + 31 = 255.
					    data[4] = (byte) ((packetLen & 0x7FF) >> 3);
					    data[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
					    data[6] = (byte) 0xFC;

						// The payload is copied after the header, starting at the position set to
						// bufferInfo.offset above.
						buffer.get(data, 7, bufferInfo.size);

						audioStream.write(data, 0, data.length);
					} catch (java.io.IOException e) {
						e.printStackTrace();
					}
			} else {
				// Skip codec config buffers.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					return;

				synchronized (lock) {
					muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
				}
			}
	    }
	}

    /**
     * A no-op unless start opened the output. started is cleared even when finishing fails, so a later start
     * can run again.
     */
    final void stop() {
        synchronized (lock) {
            if (!started) return;

            try {
                if (supportsMuxer()) {
                    // The muxer path finishes synchronously: stop finalizes the file, and the
                    // thumbnail is taken from it before the listener is told.
                    muxer.stop();
                    muxer.release();
                    // The thumbnail result is not checked, so a missing thumbnail still reports
                    // the video as finished.
                    saveThumbnail();

                    finished = true;
                    if (this.listener != null) {
                        listener.onVideoFinished(this);
                    }
                } else {
                    // Both raw files are closed before muxing so the track readers see every byte
                    // written.
                    videoStream.flush();
                    videoStream.close();

                    if (hasAudio) {
                        audioStream.flush();
                        audioStream.close();
                    }

                    // Muxes the raw H.264 and AAC streams into the MP4 file.
                    final Runnable muxingTask = new Runnable() {
						public void run() {
							// The frame count and duration give the video track's time scale, the
							// frame rate times 1000, so that each frame lasts 1000 units.
							long timescale = (int)((writer.frameCount / duration) * 1000.0);

							movie = new com.googlecode.mp4parser.authoring.Movie();

			                try {
								// "und" marks the track language as undetermined, and the last
								// argument is the 1000 units per frame.
								videoTrack = new com.googlecode.mp4parser.authoring.tracks.H264TrackImpl(new com.googlecode.mp4parser.FileDataSourceImpl(getH264Path()), "und", timescale, 1000);
				        		movie.addTrack(videoTrack);

				        		if (hasAudio) {
									audioTrack = new com.googlecode.mp4parser.authoring.tracks.AACTrackImpl(new com.googlecode.mp4parser.FileDataSourceImpl(getAudioPath()));
					        		movie.addTrack(audioTrack);
				        		}

				        		// Builds the whole MP4 structure from the tracks, then writes it
				        		// through the file channel to the video path.
				        		container = new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(movie);

								muxerStream = new FileOutputStream(new File(getVideoPath()));
								fileChannel = muxerStream.getChannel();
				        		container.writeContainer(fileChannel);
				        		muxerStream.close();


				        		saveThumbnail();

				                finished = true;
				                // A task cancelled on timeout was already reported as failed.
				                if (listener != null && !Thread.currentThread().isInterrupted()) {
				                	listener.onVideoFinished(Video.this);
				                }
			                } catch (Exception e) {
			                	e.printStackTrace();
			                    if (listener != null && !Thread.currentThread().isInterrupted()) {
			                        listener.onVideoFailed(Video.this);
			                    }
							} finally {
								try { if (muxerStream != null) muxerStream.close(); } catch (IOException e) { e.printStackTrace(); }
							}
						}
                    };

                    // The waiting runs on its own thread, so stop returns at once and releases the
                    // lock while muxing goes on; shutdown lets the executor's thread end once the
                    // task is done.
                    Thread t = new Thread(new Runnable() {
						public void run() {
	                        ExecutorService executor = Executors.newSingleThreadExecutor();
	                        Future<?> future = executor.submit(muxingTask);
	                        executor.shutdown();

	                        try {
								long timeout = writer.config.getMuxingTimeout();
								// Timeouts below 3 seconds are raised to 3.
								if (timeout < 3) timeout = 3;
		                        // On timeout the listener is told the video failed and the muxing
		                        // task is cancelled, so it reports nothing more.
		                        future.get(timeout, TimeUnit.SECONDS);
		                    } catch (InterruptedException e) {
		                        Norratia.log.logError("Muxing task interrupted.");
		                        e.printStackTrace();
	                            if (listener != null) {
	                                listener.onVideoFailed(Video.this);
	                            }
		                    } catch (ExecutionException e) {
		                        Norratia.log.logError("Muxing task threw exception.");
		                        e.printStackTrace();
	                            if (listener != null) {
	                                listener.onVideoFailed(Video.this);
	                            }
		                    } catch (TimeoutException e) {
		                        // cancel(true) interrupts the muxing thread, which is what its
		                        // isInterrupted checks test before calling the listener.
		                        future.cancel(true);
		                        Norratia.log.logError("Muxing task timed out.");
		                        e.printStackTrace();
	                            if (listener != null) {
	                                listener.onVideoFailed(Video.this);
	                            }
		                    }
						}
                    });
                    t.start();
                }
            } catch (Exception e) {
                recording = false;
                finished = false;
                e.printStackTrace();
                if (listener != null) {
                    listener.onVideoFailed(this);
                }
            }

            // Cleared while background muxing may still run, so start can be called again before
            // the MP4 exists.
            started = false;
        }
    }

    /**
     * Takes a small frame from the finished MP4 and writes it as a quality-100 JPEG beside it.
     * createVideoThumbnail can return null, and the exception that compress then throws is caught
     * like any other, so the method returns false instead of throwing.
     */
    final boolean saveThumbnail() {
      Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(getVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
      File f = new File(getThumbnailPath());
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return false;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      } finally {
        // Closes again when compress or flush threw before the close above ran.
        try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
      }
    return true;
    }

    /**
     * Set the base directory to store Norratia videos in.
     *
     * @param directory Directory to store videos in.
     */
    static void setBaseDirectory(String directory) {
        Video.baseDirectory = directory;
    }

    /**
     * Read on each call, so calling setBaseDirectory after a Video is built moves where all of its
     * paths point.
     */
    private static String getBaseDirectory() {
    	if (baseDirectory == null)
        	return Environment.getExternalStorageDirectory().getPath() + "/Movies";
    	else
    		return Video.baseDirectory;
    }

    /**
     * Every file path derives from this folder, for example <base>/<id>/video.mp4.
     */
    private String getVideoDirectory(){
    	return getBaseDirectory()+'/'+folderName;
    }

    final File getVideoFile() {
        return new File(getVideoPath());
    }

    final String getVideoPath() {
        return getVideoDirectory() + "/video.mp4";
    }

    final String getH264Path() {
        return getVideoDirectory() + "/video.h264";
    }

    final String getAudioPath() {
        return getVideoDirectory() + "/audio.aac";
    }

    final File getThumbnailFile() {
        return new File(getThumbnailPath());
    }

    final String getThumbnailPath() {
        return getVideoDirectory() + "/thumbnail.jpg";
    }

    /**
     * Rejects values shorter than 5 characters or containing a space, tab or newline; for example
     * "abcd" and "ab cde" both fail.
     */
    private static boolean isValidCredential(String credential) {
		if (credential.length() < 5 || credential.contains(" ") || credential.contains("\t") || credential.contains("\n"))
			return false;
		else
			return true;
    }

    /**
     * True when either the app key or the app secret fails the check.
     */
    final boolean hasInvalidCredentials() {
    	String key = Norratia.getAppKey();
    	String secret = Norratia.getAppSecret();

    	if (!isValidCredential(key) || !isValidCredential(secret))
			return true;
    	return false;
    }

    public void upload(Sharer sharer) {
        String appId = Norratia.getAppKey();
        String appSecret = Norratia.getAppSecret();

        // One Uploader is created with the key and secret read on the first call and reused by
        // later calls.
        if (uploader == null) {
        	uploader = new Uploader(appId, appSecret);
        }
        uploader.startUpload(this, sharer);
    }

    public boolean filesExist() {
      boolean validFiles = false;
      // Checked under the lock, so it waits for any running start, write or stop call.
      synchronized (lock) {
        File videoFile = getVideoFile();
        File thumb = getThumbnailFile();
        validFiles = videoFile.exists() && thumb.exists();
      }
      if (validFiles) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Unlike filesExist, this checks readability rather than existence and does not take the lock.
     */
    public boolean isReady() {
        File videoFile = getVideoFile();
        File thumb = getThumbnailFile();

        if (!thumb.canRead() || !videoFile.canRead()) {
            return false;
        } else {
            return true;
        }
    }
}
