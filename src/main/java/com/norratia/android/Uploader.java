/*
 * Uploads a recorded video and its thumbnail as a chain of HTTP steps, each a Runnable started on
 * a new thread by the step before it. The steps are: get a video id and upload parameters from the
 * server, get temporary S3 credentials, PUT the thumbnail, start an S3 multipart upload, PUT each
 * 5 MB part in turn, complete the multipart upload, and then tell the server the upload finished.
 * The shared Video object carries the state between steps. Its uploadStatus, ids, thumbnail flag,
 * uploadedPart and etags record progress, so a later attempt can skip steps that already finished.
 * When any step fails, the shared run method resets the status and calls video.upload again, until
 * the retry count passes three.
 */
package com.norratia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.norratia.android.Video.VideoUploadStatus;

class Uploader {
	/**
	 * Namespace-aware factory, shared by every step, used to parse the XML reply that starts a
	 * multipart upload.
	 */
	private static XmlPullParserFactory parserFactory;
	/**
	 * Holds the folder names of videos being uploaded. Every access synchronizes on the set itself
	 * because steps run on separate threads.
	 */
	private static Set<String> uploadingVideoIds;
	static {
		// The set is assigned after the factory, so it is created only when the factory is made
		// without an exception.
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			uploadingVideoIds = new HashSet<String>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This is a base class for sending HTTP requests.
	 * It can be subclassed to automatically handle response strings
	 * from our server or particulars on how to form a request.
	 */
	public class HttpRequestRunnable implements Runnable {
		String url;
		Video video;
		Sharer sharer;

		/**
		 * The url may be empty for steps that build their own request in createRequest.
		 */
		HttpRequestRunnable(Video video, String url, Sharer sharer) {
			this.video = video;
			this.url = url;
			this.sharer = sharer;
		}

		/**
		 * Runs one step: send the request from createRequest, require status 200, then pass the
		 * response to the two handler hooks. Subclasses start the next step from those hooks, so
		 * the chain goes on only through a successful response.
		 */
		public void run() {
			HttpClient client = new DefaultHttpClient();
			
			try {
				HttpResponse response = client.execute(createRequest());
				StatusLine status = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				// The body is read before the status check so that it can be logged when the
				// status is an error.
				String responseString = EntityUtils.toString(entity);
        
				if (status.getStatusCode() != 200) {
					System.out.println("Error: " + status.toString());
					System.out.println("response string: " + responseString);
					// Throwing here sends a non-200 reply into the same catch block as network and
					// parse errors.
					throw new Exception();
				}
				
				// Headers are handled first (part uploads read the ETag there), then the body. A
				// RuntimeException thrown by either hook also lands in the catch below.
				handleResponse(response);
				if (responseString != null) {
					handleResponseString(responseString);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Send analytics about upload failures
				try {
					String failureReason = null;
					NorratiaAnalytics.KC_ANALYTICS_TYPE analyticsType = NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING;
					String analyticsEvent = "UploadFailed";
					JSONObject obj = new JSONObject();
					// The status at the moment of failure shows how far the chain got. For
					// example, KC_UPLOAD_S3_CREDENTIALS means the credentials arrived, so the
					// thumbnail step failed. KC_UPLOAD_S3_UPLOADED means S3 finished and only the
					// final server notice failed.
					switch (video.uploadStatus) {
					case KC_UPLOAD_READY:
					case KC_UPLOAD_STARTED:
						failureReason = "Invalid Amazon Credentials";
						break;
					case KC_UPLOAD_S3_CREDENTIALS:
						analyticsEvent = "ThumbnailUploadFailed";
						failureReason = "Amazon Exception";
						break;
					case KC_UPLOAD_S3_THUMBNAIL:
						failureReason = "Amazon Error";
						break;
					case KC_UPLOAD_S3_UPLOADED:
						analyticsEvent = "UploadCompletedHttpPostFailed";
						failureReason = null;
						break;
					default:
						// Other states send no analytics
						analyticsEvent = null;
						break;
					}
					if (analyticsEvent != null) {
						if (failureReason != null) {
							obj.put("Reason", failureReason);
						}
						obj.put("Video Id", video.videoId);
						Norratia.track(analyticsEvent, obj, analyticsType);
					}
				} catch (Exception e2) {
					
				}
				
				// Resetting to ready puts the video below KC_UPLOAD_STARTED, so startUpload no
				// longer treats it as in progress. Fields already filled in, such as videoId,
				// thumbnailUploaded and uploadedPart, let the next attempt skip finished steps.
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
				// The count is incremented before the comparison. Starting from 0, the first three
				// failures retry and the fourth reports failure.
				if (++video.uploadRetryCount > 3) {
					reportFailed(video);
				} else {
					// The retry goes through video.upload with the same sharer.
					video.upload(sharer);
				}
			}
		}

		/**
		 * Default body is an empty JSON object. Steps that talk to the server override it.
		 */
		protected JSONObject assembleJSON(Video video) {
			return new JSONObject();
		}
		
		/**
		 * Default request: a JSON POST to url. If building the entity throws, the request is still
		 * returned, without a body.
		 */
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost request= null;
			try {
				request = new HttpPost(url);
				request.setHeader("Content-Type","application/json");
				request.setEntity(new StringEntity(assembleJSON(video).toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return request;
		}
		
		public void handleResponse(HttpResponse response) {
		}
		
		public void handleResponseString(String responseString) {
		}
	}

	/**
	 * This class will request and receive temporary amazon credentials
	 */
	public class RequestS3Creds extends HttpRequestRunnable {
		
		RequestS3Creds(Video video, Sharer sharer) {
			// Posts an empty JSON body. The reply must carry secret_key, access_key and
			// session_token.
			super(video, "https://www.sdk-vendor.example/api/auth/sts/",sharer);
		}

		public void handleResponseString(String responseString) {
			try {
				// A missing key, or a response that is not JSON, fails the request like any other
				// failure (see run), without moving to the credentials state.
				JSONObject rspObject = new JSONObject(responseString);
				String secretKey = rspObject.getString("secret_key");
				String accessKey = rspObject.getString("access_key");
				String sessionToken = rspObject.getString("session_token");
				// The status moves only after all three keys are read, so a failure report still
				// names the earlier state.
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_CREDENTIALS;
				Thread thread = new Thread(new UploadThumbnailToS3(video, sharer, secretKey, accessKey, sessionToken));
				thread.start();
			} catch (Exception e) {
				// Wrapping the exception lets it escape to run's catch, which counts it as a
				// failed step and retries.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * This class is responsible for obtaining a videoID and the upload parameters from our server.
	 * If the video already has an id, it goes straight on to requesting credentials.
	 */
	public class RequestVideoId extends HttpRequestRunnable {
		public static final String PREFS_NAME = "NorratiaPrefs";
		
		RequestVideoId(Video video, Sharer sharer) {
			// Empty url because createRequest builds the request through the API helper instead.
			super(video, "", sharer);
		}
		
		/**
		 * A video that already has an id from an earlier attempt skips this request and goes
		 * straight to the credentials step.
		 */
		public void run() {
			if (video.videoId != null) {
				Thread thread = new Thread(new RequestS3Creds(video, sharer));
				thread.start();
			} else {
				super.run();
			}
		}

		@Override
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost assignRequest = null;
			try {
				// The endpoint is named by the action string "uploadParamsVideo". If building
				// fails, null is returned and execute then fails inside run's try.
				assignRequest = NorratiaApi.buildJsonPost("uploadParamsVideo", assembleJSON(video));
			} catch (Exception e) {
				Norratia.NorratiaLog.logError("Error creating request for requesting a video id.");
				e.printStackTrace();
			}
			return assignRequest;
		}

		@Override
		protected JSONObject assembleJSON(Video video) {
			JSONObject json = new JSONObject();
			try {
				json.put("platform","Android");
				json.put("platform_version", android.os.Build.VERSION.RELEASE);
				json.put("platform_api_level", android.os.Build.VERSION.SDK_INT);
				JSONObject videoParams = new JSONObject();
				videoParams.put("title", video.title);
				videoParams.put("message", sharer.message);
				videoParams.put("description", video.youtubeDescription);
				videoParams.put("facebook_description", video.facebookDescription);
				videoParams.put("twitter_description", video.twitterDescription);
				videoParams.put("keywords", video.youtubeKeywords);
				videoParams.put("level", video.level);
				videoParams.put("score", video.score);
				// The metadata goes as its string form, not as a nested JSON object.
				videoParams.put("developer_metadata", video.metadata.toString());
				Norratia.NorratiaLog.logVerbose("Starting to upload video with title: " + video.title);
				videoParams.put("has_live_voice_overlay", false);
				videoParams.put("video_duration", video.duration);
				JSONObject shareObj = new JSONObject();
				shareObj.put("facebook", sharer.shareOnFacebook);
				shareObj.put("twitter", sharer.shareOnTwitter);
				shareObj.put("youtube", sharer.shareOnYoutube);
				shareObj.put("email", sharer.shareOnEmail);
				videoParams.put("share_on", shareObj);
				json.put("video_params", videoParams);

			} catch (Exception e) {
				e.printStackTrace();
				return new JSONObject();
			}
			return json;
		}
		
		@Override
		public void handleResponseString(String responseString) {
			try {
				// Every field is required. getString throws if any is missing, and then no
				// credentials request follows: the request fails like any other (see run).
				JSONObject jsonObj = new JSONObject(responseString);
				video.addedAt = jsonObj.getString("added_at"); 
				video.appId = jsonObj.getString("app_id");
				video.videoId = jsonObj.getString("video_id");
				video.videoBucketName = jsonObj.getString("video_bucket_name"); 
				video.thumbnailUrl = jsonObj.getString("thumbnail_url");
				video.thumbnailBucketName = jsonObj.getString("thumbnail_bucket_name");
				video.title = jsonObj.getString("title");
				video.videoUrl = jsonObj.getString("video_url");
				video.gameName = jsonObj.getString("app_name");

				// The listener hears about the new id before the credentials request starts.
				if (video.listener != null) {
					video.listener.onVideoIdReceived(video);
				}
				
				Thread thread = new Thread(new RequestS3Creds(video, sharer));
				thread.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Put together the HTTP headers for an S3 request signed with HMAC-SHA1
	 * over the method, content type, date, security token and resource.
	 */
	public class UploadToS3 extends HttpRequestRunnable {
		/**
		 * Temporary credentials from RequestS3Creds, passed down unchanged to each following S3
		 * step.
		 */
		String secretKey;
		String accessKey;
		String sessionToken;
		/**
		 * Bucket and object key name the S3 resource in the signature. They default to the video
		 * bucket and video id.
		 */
		String bucket;
		String objectKey;
		private String httpMethod;
		private String contentType;
		private String subresource;
		/**
		 * 5242880 bytes is 5 × 1024 × 1024, the size of every part except possibly the last.
		 */
		protected static final long genericPartSize = 5242880;
		
		UploadToS3(Video video, String url, Sharer sharer, String secretKey, String accessKey, String sessionToken, String httpMethod, String contentType, String subresource) {
			super(video, url, sharer);
			this.secretKey = secretKey;
			this.accessKey = accessKey;
			this.sessionToken = sessionToken;
			this.httpMethod = httpMethod;
			this.contentType = contentType;
			this.subresource = subresource;
			bucket = video.videoBucketName;
			objectKey = video.videoId;
		}

		/**
		 * Builds a date such as "Mon, 02 Jan 2006 15:04:05 GMT", using US locale so day and month
		 * names are English. createRequest makes it once and uses it in both the Date header and
		 * the signature, so the two match.
		 */
		protected String makeDateString() {
			TimeZone tz = TimeZone.getTimeZone("GMT");
			Calendar cal = Calendar.getInstance(tz);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			sdf.setTimeZone(tz);
			return sdf.format(cal.getTime());
		}
		
		/**
		 * Signs with HMAC-SHA1 over the method, an empty Content-MD5 line, the content type, the
		 * date, the security-token header and the resource. For part 2 of upload U the resource is
		 * "/bucket/id?partNumber=2&uploadId=U". If signing throws, an empty signature is returned.
		 */
		protected String makeSignature(String dateString) {
			String signatureEncoded = "";
			
			String stringToSign = httpMethod + "\n\n" + contentType + "\n" + dateString + "\nx-amz-security-token:" + sessionToken + "\n/" + bucket + "/" + objectKey;
			if (subresource != null && !subresource.equals("")) {
				stringToSign += "?" + subresource;
			}
			SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
			Mac mac;
			try {
				mac = Mac.getInstance("HmacSHA1");
			    mac.init(signingKey);
			    signatureEncoded = Base64.encodeToString(mac.doFinal(stringToSign.getBytes()), Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return signatureEncoded;
		}

		/**
		 * Any method other than "PUT" becomes a POST. Both the method and the content type must
		 * match the values signed in makeSignature.
		 */
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpEntityEnclosingRequestBase request = null;
			String dateHeader = makeDateString();
			String signature = makeSignature(dateHeader);
			if (httpMethod.equals("PUT")) {
				request = new HttpPut(url);
			} else {
				request = new HttpPost(url);
			}
			
			// Header format is "AWS <accessKey>:<base64 signature>".
			request.addHeader("Authorization", "AWS " + accessKey + ":" + signature);
			request.addHeader("User-Agent", "");
			request.addHeader("Date", dateHeader);
			// The bucket is addressed as a subdomain, so the signed resource starts with the
			// bucket name.
			request.addHeader("Host", bucket +".s3.amazonaws.com");
			request.addHeader("Content-Type", contentType);
			request.addHeader("x-amz-security-token", sessionToken);
			// The body hook runs after the headers are set. Subclasses attach a file, a file slice
			// or XML.
			addEntity(request);

			return request;
		}

		void addEntity(HttpEntityEnclosingRequestBase request) {
		}
	}
	
	/**
	 * This will be used to upload the video thumbnail right after obtaining the S3 credentials.
	 */
	public class UploadThumbnailToS3 extends UploadToS3 {
		
		/**
		 * The super constructor set bucket and objectKey to the video's values. They are replaced
		 * here before createRequest signs them. An empty subresource adds no "?" to the signed
		 * resource.
		 */
		UploadThumbnailToS3(Video video, Sharer sharer, String secretKey, String accessKey, String sessionToken) {
			super(video, "https://" + video.thumbnailBucketName + ".s3.amazonaws.com/" + video.videoId + "-thumbnail", sharer, secretKey, accessKey, sessionToken, "PUT", "image/jpg", "");
			bucket = video.thumbnailBucketName;
			objectKey = video.videoId + "-thumbnail";

		}

		/**
		 * On a retry after the thumbnail went up, this step is skipped and the multipart upload
		 * starts at once.
		 */
		public void run() {
			if (video.thumbnailUploaded) {
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
				Thread thread = new Thread(new StartUploadToS3(video, sharer, secretKey, accessKey, sessionToken));
				thread.start();
			} else {
				super.run();
			}
		}

		protected void addEntity(HttpEntityEnclosingRequestBase request) {
			File file = video.getThumbnailFile();
			FileEntity reqEntity = new FileEntity(file, "image/jpg");
			request.setEntity(reqEntity);
		}
		
		/**
		 * Any 200 reply counts as success. The next step starts from here, not from the body
		 * handler.
		 */
		@Override
		public void handleResponse(HttpResponse response) {
			video.thumbnailUploaded = true;
			video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
			Thread thread = new Thread(new StartUploadToS3(video, sharer, secretKey, accessKey, sessionToken));
			thread.start();
		}
	}
	
	public class StartUploadToS3 extends UploadToS3 {
		
		StartUploadToS3(Video video, Sharer sharer, String secretKey, String accessKey, String sessionToken) {
			// The "?uploads" POST asks S3 for an UploadId, and the signed subresource "uploads"
			// matches it.
			super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?uploads", sharer, secretKey, accessKey, sessionToken, "POST", "video/mp4", "uploads");
		}

		/**
		 * The begin notice is sent on every run, including resumed ones.
		 */
		public void run() {
			Norratia.notifyVideoWillBeginUploading(video.videoId, video.videoUrl);
			// A resume reuses video.etags as the shared ETag array, so earlier parts keep their
			// tags.
			if (video.uploadedPart > 0 && video.uploadId != null) {
				// Resuming upload with the part after the last uploaded one
				// totalBytesWritten restarts at 0 on resume, so progress counts only the bytes
				// sent in this run.
				Thread thread = new Thread(new UploadPartToS3(video, sharer, secretKey, accessKey, sessionToken, video.uploadId, video.uploadedPart + 1, video.etags, 0));
				thread.start();
			} else {
				super.run();
			}
		}

		/**
		 * Takes the text of the UploadId element. Any end tag clears the flag, so only text
		 * directly inside UploadId is kept. If the element repeats, the last one wins.
		 */
		public void handleResponseString(String responseString) {
			String uploadId = "";
			try {
				XmlPullParser parser = parserFactory.newPullParser();
				parser.setInput( new StringReader( responseString ) );
				int eventType = parser.getEventType();
				String tag;
				boolean readingUploadId = false;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equals("UploadId")) {
							readingUploadId = true;
						}
						break;
					case XmlPullParser.END_TAG:
						readingUploadId = false;
						break;
					case XmlPullParser.TEXT:
						if (readingUploadId) {
							uploadId = parser.getText();
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
					
				// Without an UploadId no part upload starts. Exceptions here are only printed, so
				// run's retry does not fire.
				if (uploadId != null && !uploadId.equals("")) {
					// Have an Id, now we need to break the file up into parts
					File file = video.getVideoFile();
					// Rounds up. A 12,000,000-byte file gives 2 full parts (10,485,760 bytes) plus
					// 1,514,240 bytes left, so 3 parts. An empty file gives 0 parts.
					int partCount = (int) (file.length() / genericPartSize);
					if (file.length() > partCount * genericPartSize) {
						partCount++;
					}
					// The local array is passed along the part chain and later to the finish step.
					// video.etags is a separate array of the same length, kept on the video for
					// resuming.
					String[] etags = new String[partCount]; 
					video.etags = new String[partCount];

					video.uploadId = uploadId;
					
					Thread thread = new Thread(new UploadPartToS3(video, sharer, secretKey, accessKey, sessionToken, uploadId, 1, etags, 0));
					thread.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class UploadPartToS3 extends UploadToS3 {
		private FileInputStream partStream;
		private String uploadId;
		private int partNumber;
		private String[] etags;
		/**
		 * Running count of body bytes sent. It is passed from part to part and increased by
		 * OutputStreamProgress.
		 */
		protected long totalBytesWritten;
				
		UploadPartToS3(Video video, Sharer sharer, String secretKey, String accessKey, String sessionToken, String uploadId, int partNumber, String[] etags, long bytesWritten) {
			// The query string and the signed subresource are the same text, which the signature
			// needs to match the URL.
			super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?partNumber=" + partNumber + "&uploadId=" + uploadId, sharer, secretKey, accessKey, sessionToken, "PUT", "application/x-www-form-urlencoded; charset=utf-8", "partNumber=" + partNumber + "&uploadId=" + uploadId);
			this.uploadId = uploadId;
			this.partNumber = partNumber;
			this.etags = etags;
			this.totalBytesWritten = bytesWritten;
		}

		/**
		 * Opens the whole video file and skips to the part's start. For part 3 of a
		 * 12,000,000-byte file, offset is 10,485,760 and the part size is the remaining 1,514,240
		 * bytes.
		 */
		protected void addEntity(HttpEntityEnclosingRequestBase request) {
			File file = video.getVideoFile();
			
			try {
				partStream = new FileInputStream(file);
				long currentSize = partStream.getChannel().size();
				final long offset = (partNumber - 1) * genericPartSize;
				long partSize;
				if (currentSize - offset > genericPartSize)
					partSize = genericPartSize;
				else
					partSize = currentSize - offset;
				
				int tries = 0;
				int bytesRead = 0;
				// skip may skip fewer bytes than asked, so it is repeated, at most 100 times.
				while (bytesRead < offset && tries < 100) {
					tries++;
					bytesRead += partStream.skip(offset - bytesRead);
				}
				
				// The entity sends exactly partSize bytes from the skipped position, and reports
				// each write back to this part for progress.
				InputStreamEntity entity = new InputStreamEntity(partStream, partSize, this);
				request.setEntity(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void handleResponse(HttpResponse response) {
			try {
				// Closes the stream opened by addEntity for this part.
				partStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String etag = null;
			// HttpClient matches header names without regard to case, so S3's "ETag" header is
			// found. Without one, no further step starts.
			Header[] headers = response.getHeaders("etag");
			if (headers.length > 0) {
				etag = headers[0].getValue();
			}

			if (etag != null) {
				etags[partNumber - 1] = etag;
				int i = 0;
				// Find next uploadable part
				for (String part : this.etags) {
					if (part == null) {
						break;
					} else {
						i++;
					}
				}

				video.etags[partNumber - 1] = etag;
				// Records the last finished part, so StartUploadToS3.run can resume from the part
				// after it.
				video.uploadedPart = partNumber;
				// All slots are filled, so every part is on S3 and the multipart upload can be
				// completed.
				if (i == etags.length) {
					// Upload Finished
					Thread thread = new Thread(new FinishUploadToS3(video, sharer, secretKey, this.accessKey, sessionToken, this.uploadId, etags));
					thread.start();
				} else {
					// Passes the byte count forward so that progress builds up across parts.
					Thread thread = new Thread(new UploadPartToS3(video, sharer, secretKey, this.accessKey, sessionToken, this.uploadId, i + 1, etags, totalBytesWritten));
					thread.start();
				}
			}
		}

		/**
		 * Reports progress as a fraction of the whole file, from 0 to 1. The channel size is the
		 * full file length, so 7,000,000 of 12,000,000 bytes gives about 0.583. It runs on every
		 * write.
		 */
		public void notifyProgress() {
			long currentSize;
			
			try {
				currentSize = partStream.getChannel().size();
				if (currentSize > 0) {
					float percentCompleted = (float) totalBytesWritten / currentSize;
					Norratia.notifyVideoUploadProgressed(video.videoId, percentCompleted);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public class FinishUploadToS3 extends UploadToS3 {
		private String body;		
					
		/**
		 * Lists every part in order with its ETag. Two parts give Part entries numbered 1 and 2.
		 */
		FinishUploadToS3(Video video, Sharer sharer, String secretKey, String accessKey, String sessionToken, String uploadId, String[] etags) {
			super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?uploadId=" + uploadId, sharer, secretKey, accessKey, sessionToken, "POST", "text/xml", "uploadId=" + uploadId);
			this.body = "<CompleteMultipartUpload>\n";
			for (int i = 0; i < etags.length; i++) {
				this.body += "<Part><PartNumber>" + (i + 1) + "</PartNumber>\n<ETag>" + etags[i] + "</ETag></Part>\n";
			}
			this.body += "</CompleteMultipartUpload>";
		}

		protected void addEntity(HttpEntityEnclosingRequestBase request) {
			StringEntity reqEntity;
			try {
				reqEntity = new StringEntity(body, "utf-8");
				request.setEntity(reqEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleResponse(HttpResponse response) {
		}
		
		/**
		 * Success is announced, and the status moves to S3_UPLOADED, before the server notice
		 * starts. If that notice then fails, run's catch reports "UploadCompletedHttpPostFailed".
		 */
		@Override
		public void handleResponseString(String responseString) {
			// Send analytics about upload success
			JSONObject obj = new JSONObject();
			try {
				obj.put("Reason", null);
				obj.put("Video Id", video.videoId);
			} catch (Exception e) {
			}
			
			Norratia.notifyVideoFinishedUploading(video.videoId, true);
			Norratia.track("UploadSucceeded", obj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
			
			video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
			Thread thread = new Thread(new InformNorratiaUploadFinished(video, sharer));
			thread.start();
		}
	}
		
	/**
	 * Wraps HttpClient's stream entity so that the bytes it writes are counted for the part that
	 * owns it.
	 */
	public class InputStreamEntity extends org.apache.http.entity.InputStreamEntity {
		private UploadPartToS3 part;
		private OutputStreamProgress progressStream;
		
		public InputStreamEntity(FileInputStream file, long partSize, UploadPartToS3 part) {
			super(file, partSize);
			this.part = part;
		}
		
		/**
		 * A new counting wrapper is made for each write of the body.
		 */
		public void writeTo(OutputStream outstream) throws IOException {
			this.progressStream = new OutputStreamProgress(outstream, part);
			super.writeTo(this.progressStream);
		}
	}
	
	/**
	 * Forwards every call to the real stream. After each successful write it adds the byte count
	 * to the part and asks the part to report progress.
	 */
	public class OutputStreamProgress extends OutputStream {
	    private final OutputStream out;
	    private UploadPartToS3 part;
	    
	    /**
	     * @param outputStream
	     *            Reference to the real underlying output stream
	     */
	    public OutputStreamProgress(OutputStream outputStream, UploadPartToS3 part) {
	        this.out = outputStream;
	        this.part = part;
	    }

	    @Override
	    public void write(int oneByte) throws IOException {
	        this.out.write(oneByte);
	        // The count is added only after the write returns, so bytes from a write that throws
	        // are not counted.
	        addToBytesWritten(1);
	    }

	    @Override
	    public void write(byte[] buffer) throws IOException {
	        this.out.write(buffer);
	        addToBytesWritten(buffer.length);
	    }

	    @Override
	    public void write(byte[] buffer, int offset, int length) throws IOException {
	        this.out.write(buffer, offset, length);
	        addToBytesWritten(length);
	    }

	    @Override
	    public void flush() throws IOException {
	        this.out.flush();
	    }

	    @Override
	    public void close() throws IOException {
	    	this.out.close();
	    }

	    /**
	     * The progress callback rate follows the chunk sizes that the entity writes.
	     */
	    public void addToBytesWritten(long bytesWritten) {
	    	this.part.totalBytesWritten += bytesWritten;
	    	this.part.notifyProgress();
	    }
	}

	/**
	 * This HttpRequest will be used after the Video upload to S3 succeeds 
	 * in order to inform the server that the upload is finished.
	 *
	 */
	public class InformNorratiaUploadFinished extends HttpRequestRunnable {
		
		InformNorratiaUploadFinished(Video video, Sharer sharer) {
			// Empty url because createRequest builds the request through the API helper with the
			// action "uploadCompletedVideo".
			super(video, "", sharer);
		}

		@Override
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost assignRequest = null;
			try {
				assignRequest = NorratiaApi.buildJsonPost("uploadCompletedVideo", assembleJSON(video));
			} catch (Exception e) {
				Norratia.NorratiaLog.logError("Error creating request for informing about video upload completion.");
				e.printStackTrace();
			}
			return assignRequest;
		}

		@Override
		protected JSONObject assembleJSON(Video video) {
			JSONObject json = new JSONObject();
			try {
				json.put("video_bucket_name", video.videoBucketName);
				json.put("thumbnail_bucket_name", video.thumbnailBucketName);
				json.put("video_id", video.videoId);
				json.put("has_voice_enabled", 0);
				json.put("youtube_title", video.title);
				json.put("youtube_description",video.youtubeDescription);
				json.put("app_name", video.gameName);
				json.put("youtube_keywords",video.youtubeKeywords);
				json.put("is_reshare", false);
				if (sharer.shareOnYoutube) {
					String youtubeToken = Norratia.getAuthCenter().getYoutubeAuth(false);
					json.put("access_token", youtubeToken);
					if (youtubeToken != null) {
						Norratia.notifyVideoSharedTo(video.videoId, "Youtube", true);
					} else {
						Norratia.notifyVideoSharedTo(video.videoId, "Youtube", false);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return new JSONObject();
			}
			return json;
		}

		/**
		 * The video leaves the uploading set and reaches KC_UPLOAD_COMPLETED only when it has a
		 * listener. Otherwise its status stays at KC_UPLOAD_POST_S3_POST.
		 */
		@Override
		public void handleResponseString(String responseString) {
			video.uploadStatus = VideoUploadStatus.KC_UPLOAD_POST_S3_POST;
			if (video.listener != null) {
				synchronized(uploadingVideoIds) {
					uploadingVideoIds.remove(video.folderName);
				}
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_COMPLETED;
				video.listener.onUploadCompleted(video);
			}
		}
	}
		
	/**
	 * Locking on this uploader makes the status check and the move to started happen as one step,
	 * so two callers cannot start two chains for the same video.
	 */
	final void startUpload(Video video, Sharer sharer) {
        synchronized (this) { 
        	// Relies on enum order: any state from KC_UPLOAD_STARTED on counts as in progress or
        	// done. A completed video only has its completion callback replayed.
        	if (video.uploadStatus.ordinal() >= VideoUploadStatus.KC_UPLOAD_STARTED.ordinal()) {
        		if (video.uploadStatus == VideoUploadStatus.KC_UPLOAD_COMPLETED && video.listener != null) {
        			video.listener.onUploadCompleted(video);
        		}
        		return;
        	}
        	
        	synchronized(uploadingVideoIds) {
        		uploadingVideoIds.add(video.folderName);
        	}
        	
        	/**
        	 * Check the connection and whether we're on wifi or wwan
        	 * before announcing that an upload is starting.
        	 */
        	ConnectivityManager connMgr = (ConnectivityManager) Norratia.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        	boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        	// With no network the video is reported failed at once. Its status is unchanged, so a
        	// later call can start it again.
        	if (!isConnected) {
        		reportFailed(video);
        	} else {
				// Any connected network other than Wi-Fi is reported as WWAN.
				boolean isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI); 
				String networkType = isWifi ? "WiFi" : "WWAN";
				// Send analytics about upload starting
				JSONObject obj = new JSONObject();
				try {
					obj.put("Network Status", networkType);
					File file = video.getVideoFile();
					long fileSize = file.length();
					// Counts only whole parts: 12,000,000 bytes gives 2 here.
					int partCount = (int) (fileSize / UploadToS3.genericPartSize);
					obj.put("Upload Part Size", (int) UploadToS3.genericPartSize); 
					obj.put("Number of Parts", partCount);
					obj.put("Attempt Number", video.uploadRetryCount);
					// videoId is still null on a first attempt, until RequestVideoId fills it in.
					obj.put("Video Id", video.videoId);
				} catch (JSONException e) {
					
				}
				Norratia.track("UploadStarting", obj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
				
				/**
				 * HTTP request to request a video ID
				 */
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_STARTED;
				Thread thread = new Thread(new RequestVideoId(video, sharer));
				thread.start();
        	}
        }
	}
	
	Uploader(String deviceId, String norratiaUserId) {
		
	}
	
	/** Ends a video's upload as failed: it is no longer uploading, and the game and listener are told. */
	private static void reportFailed(Video video) {
		synchronized(uploadingVideoIds) {
			uploadingVideoIds.remove(video.folderName);
		}
		Norratia.notifyVideoFinishedUploading(video.videoId, false);
		if (video.listener != null) {
			video.listener.onUploadFailed(video);
		}
	}

	/**
	 * Looks up a name in the set that startUpload fills with folder names and that reportFailed
	 * and the completion handler empty.
	 */
	static boolean isUploading(String videoId) {
		synchronized(uploadingVideoIds) {
			return uploadingVideoIds.contains(videoId);
		}
	}
}
