/*
 * Renders a file chat message: file name and size, plus a progress donut, a media image or a
 * download icon. The message state picks which of these shows, and so does whether the downloaded
 * file exists on disk. Clicks on the image and on the download icon ask the provider to download
 * or open the file with permission checks. A long click on the image opens the options dialog.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.chat.ChatMessageData;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;

import java.io.File;

public class FileChatMessageViewHolder extends ChatMessageViewHolder {

    private ImageView mMedia;
    private ImageView mError;
    private RelativeLayout mProgressHolder;
    private DonutProgress mProgress;
    private ImageView mFileIcon;
    private TextView tvFileName;
    private TextView tvFileSize;


    public FileChatMessageViewHolder(View root) {
        super(root);

        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        inflater.inflate(R.layout.chat_file, mChatContentHolder);
        mMedia = (ImageView) root.findViewById(R.id.ivMedia);
        mError = (ImageView) root.findViewById(R.id.ivMediaError);
        mProgressHolder = (RelativeLayout) root.findViewById(R.id.rlProgressHolder);
        mProgress = (DonutProgress) root.findViewById(R.id.pbProgress);
        mFileIcon = (ImageView) root.findViewById(R.id.ivFileIcon);
        tvFileName = (TextView) root.findViewById(R.id.tvFileName);
        tvFileSize = (TextView) root.findViewById(R.id.tvFileSize);
    }

    @Override
    public void bind(final ChatAdapterProvider provider, final int position) {
        super.bind(provider, position);

        final ChatMessage message = provider.getItem(position);

        ChatMessageData messageData = message.getChatMessageData();
        // Name and size are cleared when the message has no data.
        if (messageData != null) {
            tvFileName.setText(messageData.getFilename());
            tvFileSize.setText(formatFileSizeText(messageData.getSize()));
        } else {
            tvFileName.setText("");
            tvFileSize.setText("");
        }

        // Deleted messages get no state views or listeners; the base bind has already hidden the
        // content holder.
        if (message.isDeleted()) {
            return;
        }

        switch (message.getState()) {
            case UPLOADING:
            case WAITING_FOR_DOWNLOAD:
            // Uploads, queued downloads and running downloads share the donut, fed from the
            // message's stored progress.
            case DOWNLOADING: {
                mProgressHolder.setVisibility(View.VISIBLE);
                mMedia.setVisibility(View.GONE);
                mError.setVisibility(View.GONE);
                mProgress.setProgress(message.getProgress());
                break;
            }
            case DEFAULT: {
                mProgressHolder.setVisibility(View.GONE);
                mMedia.setVisibility(View.GONE);
                mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                mError.setVisibility(View.VISIBLE);
                break;
            }
            case COMPLETE: {
                mProgressHolder.setVisibility(View.GONE);
                mError.setVisibility(View.GONE);
                mMedia.setVisibility(View.VISIBLE);

                // A COMPLETE message whose local file is missing shows the media image and the
                // download icon together, so the icon can start a fresh download.
                File file = provider.getFile(message);

                if (!file.exists()) {
                    mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                    mError.setVisibility(View.VISIBLE);
                }

                break;
            }
        }

        // set file listeners
        mMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only file messages react: DEFAULT downloads, COMPLETE opens the viewer, and
                // other states ignore the click.
                if ("file".equals(message.getMessageType())) {
                    if (message.getState() == ChatMessage.State.DEFAULT) {
                        provider.downloadFileWithPermissionCheck(message);
                    } else if (message.getState() == ChatMessage.State.COMPLETE) {
                        provider.openFileViewerWithPermissionCheck(message);
                    }
                }
            }
        });
        mMedia.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                provider.createChatMessageOptionDialog(message);
                return true;
            }
        });

        // set download on error click
        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("file".equals(message.getMessageType())) {
                    // A COMPLETE message whose file is gone is first set back to DEFAULT, so the
                    // next check downloads it again within the same click.
                    if (message.getState() == ChatMessage.State.COMPLETE && !provider.getFile(message).exists()) {
                        message.setState(ChatMessage.State.DEFAULT);
                    }
                    if (message.getState() == ChatMessage.State.DEFAULT) {
                        provider.downloadFileWithPermissionCheck(message);
                    }
                }
            }
        });
    }

    /**
     * Below 1024 the raw byte count is shown. Otherwise exp is the whole power of 1024 at or below
     * size and picks the binary prefix. For example, 1536 gives exp 1 and 1.5 KiB, and 5,000,000
     * gives exp 2 and 4.8 MiB. The number uses the default locale's decimal separator.
     */
    private String formatFileSizeText(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double bytes = size;
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String prefix = "KMGTPE".charAt(exp - 1) + "i";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), prefix);
    }
}
