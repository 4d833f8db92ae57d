/*
 * Renders an image chat message inside the chat bubble. The constructor inflates the image layout
 * and looks up its views once. bind then shows one of three layouts, chosen by the message's
 * transfer state. In the complete state Glide loads the local file into the thumbnail, and a
 * listener picks the fallback icon if the load fails. Taps and long presses are handed to the
 * provider, which downloads, opens the viewer or shows the options dialog.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;
import io.summa.coligo.softphone.widget.RoundedCornerTransformation;

import java.io.File;

public class ImageChatMessageViewHolder extends ChatMessageViewHolder {

    private ImageView mMedia;
    private ImageView mError;
    private RelativeLayout mProgressHolder;
    private DonutProgress mProgress;

    public ImageChatMessageViewHolder(View itemView) {
        super(itemView);

        // The findViewById lookups below depend on this inflation into mChatContentHolder having
        // happened first; without it they would return null.
        LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_image, mChatContentHolder);

        mMedia = (ImageView) itemView.findViewById(R.id.ivMedia);
        mError = (ImageView) itemView.findViewById(R.id.ivMediaError);
        mProgressHolder = (RelativeLayout) itemView.findViewById(R.id.rlProgressHolder);
        mProgress = (DonutProgress) itemView.findViewById(R.id.pbProgress);
    }

    @Override
    public void bind(final ChatAdapterProvider provider, int messagePosition) {
        // For deleted messages only the shared binding runs, and these image views keep whatever
        // state and listeners they last had.
        super.bind(provider, messagePosition);

        final ChatMessage message = provider.getItem(messagePosition);

        if (message.isDeleted()) {
            return;
        }

        // Progress states show only the ring, filled from message.getProgress(). COMPLETE shows
        // the thumbnail with the photo icon on top until Glide reports back. DEFAULT means the
        // file is not local yet, so it shows only the download icon. Any other state leaves the
        // visibilities untouched.
        switch (message.getState()) {
            case UPLOADING:
            case WAITING_FOR_DOWNLOAD:
            case DOWNLOADING:
                mProgressHolder.setVisibility(View.VISIBLE);
                mMedia.setVisibility(View.GONE);
                mError.setVisibility(View.GONE);
                mProgress.setProgress(message.getProgress());
                break;
            case COMPLETE:
                mProgressHolder.setVisibility(View.GONE);
                mError.setImageResource(R.drawable.ic_photo_white_24dp);
                mError.setVisibility(View.VISIBLE);
                mMedia.setVisibility(View.VISIBLE);
                // The file is captured as final so the failure callback can check, at that later
                // moment, whether it still exists.
                final File file = provider.getFile(message);

                // Returning false from both callbacks lets Glide continue with its normal handling
                // of the target after the icon is adjusted.
                Glide.with(mMedia.getContext())
                    .load(Uri.fromFile(file))
                    .transform(new CenterCrop(mMedia.getContext()), new RoundedCornerTransformation(mMedia.getContext(), 7, 0, RoundedCornerTransformation.CornerType.ALL))
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // If the load fails but the file exists, the photo icon stays as a
                            // placeholder. If the file is missing, the download icon is shown
                            // instead, which is the case the mError tap handler turns into a fresh
                            // download.
                            if(file.exists()) {
                                mError.setImageResource(R.drawable.ic_photo_white_24dp);
                            } else {
                                mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                            }
                            mError.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            mError.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mMedia);

                break;
            case DEFAULT:
                mProgressHolder.setVisibility(View.GONE);
                mMedia.setVisibility(View.GONE);
                mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                mError.setVisibility(View.VISIBLE);
                break;
        }

        // These listeners read the message state when the tap happens, not when bind ran. Only
        // "image" messages react: DEFAULT downloads, COMPLETE opens the viewer, and taps during
        // progress states are ignored.
        mMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
                if ("image".equals(message.getMessageType())) {
                    if (message.getState() == ChatMessage.State.DEFAULT) {
                        provider.downloadFileWithPermissionCheck(message);
                    } else if (message.getState() == ChatMessage.State.COMPLETE) {
                        provider.openImageViewerWithPermissionCheck(message);
                    }
                }
            }
        });

        // Returning true consumes the long press, so no click fires after it.
        mMedia.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                provider.createChatMessageOptionDialog(message);
                return true;
            }
        });


        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
                // If a COMPLETE message's file has vanished, its state is reset to DEFAULT first,
                // so the check below starts the download on this same tap.
                if (message.getState() == ChatMessage.State.COMPLETE && !provider.getFile(message).exists()) {
                    message.setState(ChatMessage.State.DEFAULT);
                }
                if ("image".equals(message.getMessageType())
                    && message.getState() == ChatMessage.State.DEFAULT) {
                    provider.downloadFileWithPermissionCheck(message);
                }
            }
        });

    }
}
