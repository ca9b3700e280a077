package com.norratia.android;

/**
 * Callbacks the SDK sends to the host app about view visibility, uploads and shares.
 */
public interface NorratiaListener {
	/**
	 * Called immediately after the SDK views appear or disappear, respectively.
	 * You may wish to implement these methods in your app to
	 * e.g. stop sound or music playback, on these events.
	 * 
	 */
	public void NorratiaViewDidAppear();
	public void NorratiaViewDidDisappear();
	
	/**
	 * Called when a video recording begins uploading.
	 * @params
	 *  	- videoId identifies the video.
	 *  	You can associate videoId with the progress updates and finished
	 *  	updates for a video upload.
	 * 		- url is the address of the video.
	 */
	public void NorratiaVideoWillBeginUploading(String videoId, String url);
	
	/**
	 * Called when progress updates are made on a video upload.
	 */
	public void NorratiaVideoUploadProgressed(String videoId, float progress);
	
	/**
	 * Called when a video finished uploading.
	 * @params finishedSuccessfully parameter tells you whether the upload succeeded.
	 */
	public void NorratiaVideoFinishedUploading(String videoId, boolean finishedSuccessfully);
	
	/**
	 * Called upon completion of a video share to a network.
	 * @params 	finishedSuccessfully parameter tells you whether the share succeeded.
	 * 		 	 networkName specifies which network the video was shared to.
	 */
	public void NorratiaVideoSharedTo(String videoId, String networkName, boolean finishedSuccessfully);
	
	/**
	 * Network-specific share callbacks. See NorratiaVideoSharedTo().
	 */
	public void NorratiaVideoSharedToYoutube(String videoId, boolean finishedSuccessfully);
	/**
	 * Also see NorratiaVideoSharedTo, which carries the network name as a string.
	 */
	public void NorratiaVideoSharedToFacebook(String videoId, boolean finishedSuccessfully);
	public void NorratiaVideoSharedToTwitter(String videoId, boolean finishedSuccessfully);
}
