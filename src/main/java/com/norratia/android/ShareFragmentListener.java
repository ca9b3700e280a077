/*
 * Updates the share fragment it was built with as video status events arrive. Local load results
 * act only when the event's video is the fragment's current video. Id, upload and failure events
 * act only when it is the shown video. A finished upload hides the progress bar, stores the id on
 * the sharer and serves any pending share or post URL requests. A failed upload shows the retry
 * image and puts the video back to the ready status.
 */
package com.norratia.android;

import android.view.View;
import android.widget.ProgressBar;

final class ShareFragmentListener extends VideoStatusListener {
    private ShareFragment shareFragment;

    public ShareFragmentListener(ShareFragment shareFragment) {
        this.shareFragment = shareFragment;
    }

    @Override
    protected final void localVideoReady(Video video) {
        // The check compares references with ==, so an event for a different Video object is
        // ignored even if its content is equal.
        if (video == shareFragment.video)
            shareFragment.showVideo(video);
    }

    @Override
    protected final void localVideoFailed(Video video) {
        if (video == shareFragment.video)
            shareFragment.showVideoNotFound();
    }

    @Override
    protected final void videoIdReady(Video video) {
        // The email goes out only while the sharer has an email request pending; it uses the
        // video's id and the sharer's stored content.
        if (video == shareFragment.shownVideo && shareFragment.sharer.emailRequested)
            shareFragment.sendEmail(video.videoId, shareFragment.sharer.emailContent);
    }

    @Override
    protected final void uploaded(Video video) {
        if (video == shareFragment.shownVideo) {
            shareFragment.progressBar.setVisibility(ProgressBar.GONE);
            shareFragment.progressText.setText(Norratia.getString("norratiaUploadFinished"));
            // Stored on the sharer before the share and post URL requests below are served.
            shareFragment.sharer.videoId = video.videoId;
            if (shareFragment.sharer.shareUrlRequested) {
                // The URL is the fixed base followed by the video id.
                shareFragment.sharer.shareUrl(new StringBuilder("https://www.video-host.example/v/").append(
                        video.videoId).toString());
            }
            if (shareFragment.sharer.postUrlRequested) {
                shareFragment.sharer.postUrl(new StringBuilder("https://www.video-host.example/v/").append(
                        video.videoId).toString());
            }
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_COMPLETED;
        }
    }

    @Override
    protected final void uploadFailed(Video video) {
        if (video == shareFragment.shownVideo) {
            shareFragment.progressBar.setVisibility(ProgressBar.GONE);
            shareFragment.retryImage.setVisibility(View.VISIBLE);
            video.hasInvalidCredentials();
            shareFragment.progressText.setText(Norratia.getString("norratiaUploadFailed"));
            // The status goes back to ready rather than completed.
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_READY;
        }
    }
}
