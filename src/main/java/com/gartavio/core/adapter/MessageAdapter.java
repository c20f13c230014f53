/*
 * Binds chat messages into a RecyclerView, choosing the row layout from each message's type and
 * filling the avatar, username and text through the holder's setters. Types -1 and 0 use the plain
 * message layout, 1 the log layout and 2 the action layout. The isHide and runHide flags live on
 * the Message objects themselves, so the hidden state survives recycling and later binds.
 * MessageItemAnimator supplies the list's add, remove and change timings.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.socketioModel.Message;
import com.gartavio.lovely.R;

import java.util.List;

/**
 * Chat list whose row layout depends on the message type. Hidden messages are blanked on every
 * bind and never get content bound.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private List<Message> messages;
    private Context context;

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout messageRoot;
        ImageView avatar;
        TextView usernameText;
        TextView messageText;

        public MessageViewHolder(View itemView) {
            super(itemView);

            messageRoot = (LinearLayout) itemView.findViewById(R.id.llRoot);
            avatar = (ImageView) itemView.findViewById(R.id.ivUser);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            messageText = (TextView) itemView.findViewById(R.id.message);
        }

        public void setUsername(String username) {
            // Null or empty input leaves the view's current text as it is, and a layout without
            // this view is skipped. The other two setters follow the same rule for their views.
            if (usernameText != null && username != null && !username.equals("")) {
                usernameText.setText(username);
            }
        }

        public void setMessage(String message) {
            if (messageText != null && message != null && !message.equals("")) {
                // The two marker strings are replaced by localized text, in bold italic for the
                // cart marker and in italic for the list marker. Any other text is shown as it is,
                // in normal style.
                switch (message) {
                    case "==ADD CART==":
                        messageText.setText(context.getResources().getText(R.string.message_adapter_add_cart));
                        messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD_ITALIC);
                        break;

                    case "==ADD LIST==":
                        messageText.setText(context.getResources().getText(R.string.message_adapter_add_list));
                        messageText.setTypeface(messageText.getTypeface(), Typeface.ITALIC);
                        break;

                    default:
                        messageText.setText(message);
                        messageText.setTypeface(messageText.getTypeface(), Typeface.NORMAL);
                        break;
                }
            }
        }

        public void setUserEmail(String email) {
            if (avatar != null && email != null && !email.equals("")) {
                // The avatar gets a black background and an image whose address ConfigHelper
                // builds from the email, passing the default sign-in avatar drawable, at 40 dp
                // square.
                avatar.setBackgroundResource(R.color.black);
                ImageLoader.setUserImage(avatar, ConfigHelper.getUserImage(email),
                        R.drawable.ic_img_signin_defaultavatar,
                        DisplayUtils.DpToPixel(context, 40),
                        DisplayUtils.DpToPixel(context, 40));
            }
        }
    }


    public MessageAdapter(Context context, List<Message> messages) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types -1 to 2 are mapped to a layout here.
        int layout = -1;

        switch (viewType) {
            case -1:
            case 0:
                layout = R.layout.list_item_message;
                break;

            case 1:
                layout = R.layout.list_item_message_log;
                break;

            case 2:
                layout = R.layout.list_item_message_action;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        MessageViewHolder viewHolder = new MessageViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder viewHolder, int position) {

        final Message message = messages.get(position);

        // Rows whose layout has no llRoot view get no binding at all.
        if (viewHolder.messageRoot == null) {
            return;
        }

        // The first bind of a hidden message sets runHide and blanks the row. After that, runHide
        // makes every later bind skip the content and only blank the row.
        if (message.isHide && !message.runHide) {
            message.runHide = true;
            viewHolder.messageRoot.setVisibility(View.INVISIBLE);
        } else {
            if (!message.runHide) {
                viewHolder.setUserEmail(message.getEmail());
                viewHolder.setUsername(message.getUsername());
                viewHolder.setMessage(message.getMessage());
                viewHolder.messageRoot.setVisibility(View.VISIBLE);

                // Type -1 rows are bound like ordinary messages but are then left invisible.
                if (message.getType() == -1) {
                    viewHolder.messageRoot.setVisibility(View.INVISIBLE);
                }

            } else {
                viewHolder.messageRoot.setVisibility(View.INVISIBLE);
            }

        }

    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The message type also serves as the view type, which selects the layout in
        // onCreateViewHolder.
        return messages.get(position).getType();
    }



    public static class MessageItemAnimator extends DefaultItemAnimator {
        public  MessageItemAnimator() {
            // Added rows animate over 500 ms, removals are instant and changes take 1000 ms.
            setAddDuration(1000 / 2);
            setRemoveDuration(0);
            setChangeDuration(1000);
        }
    }
}
