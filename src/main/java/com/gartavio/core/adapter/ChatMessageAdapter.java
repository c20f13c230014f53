/*
 * Renders chat messages in a RecyclerView, where each message's integer type picks both the row
 * layout and how the row is filled. getItemViewType returns the message type, onCreateViewHolder
 * maps that type to a layout, and a single ChatViewHolder looks up every child id the chat layouts
 * might use, so ids missing from the inflated layout leave null fields. onBindViewHolder either
 * fills the row or, for a message marked hidden, makes it invisible and records the finished hide
 * in the message's runHide flag. onViewRecycled resets a holder before reuse, and ChatItemAnimator
 * makes adds and removes instant while changes animate.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.models.socketioModel.MessageNew;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.lovely.R;
import com.etsy.android.grid.util.DynamicHeightTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatViewHolder> {
    /**
     * Held by reference, not copied, so the caller changes this list and must notify the adapter
     * to keep counts and positions in step.
     */
    private List<MessageNew> messages;
    private Context context;

    public ChatMessageAdapter(Context context, List<MessageNew> messages) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = -1;
        // STATUS (-1) and NORMAL (0) share one layout; they differ only at bind time, where STATUS
        // rows end up invisible.
        switch (viewType) {
            case -1: //STATUS
            case 0: //NORMAL
                layout = R.layout.list_item_chat_message;
                break;
            case 1: //LOG
                layout = R.layout.list_item_message_log;
                break;
            case 2: //ACTION
                layout = R.layout.list_item_message_action;
                break;
            case 3: //SYSTEM
                layout = R.layout.list_item_chat_system;
                break;
            case 4: //WELCOME
                layout = R.layout.list_item_chat_welcome;
                break;
        }

        // attachToRoot is false because the RecyclerView adds the view itself; parent is still
        // passed so the layout params from the XML are kept.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder viewHolder, int position) {
        final MessageNew messageNew = messages.get(position);
        // llRoot is null in layouts without that id, and those rows are never bound. Once runHide
        // is true the hide is finished, so later binds only blank the row.
        if (viewHolder.llRoot != null && !messageNew.runHide) {
            // A hidden message makes the row invisible at once. If an animation is still attached
            // to the root, runHide is set only when that animation ends, so binds made before then
            // run this branch again; with no animation, the hide counts as done right away.
            if (messageNew.isHide) {
                viewHolder.llRoot.setVisibility(View.INVISIBLE);
                Animation animation = viewHolder.llRoot.getAnimation();
                if (animation != null) {
                    animation.setInterpolator(context, R.anim.activity_hold);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageNew.runHide = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else messageNew.runHide = true;
            } else {
                viewHolder.llRoot.setVisibility(View.VISIBLE);

                // LOG (1) and ACTION (2) have no case here, so their rows only get the visibility
                // set above.
                switch (messageNew.getType()) {
                    case -1: //STATUS
                    case 0: //NORMAL
                        viewHolder.levelText.setText(messageNew.userLevel);

                        // The level badge's background is tinted with the sender's level colour;
                        // SRC_IN keeps the drawable's shape and replaces its colour.
                        Drawable drawable = viewHolder.levelText.getBackground();
                        try {
                            drawable.setColorFilter(Color.parseColor(messageNew.userLevelColor), PorterDuff.Mode.SRC_IN);
                        }catch (Exception e){
                            drawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                        }

                        // Shown as "name: text", e.g. username "user1" and message "hi" give
                        // "user1: hi".
                        viewHolder.messageText.setText(messageNew.username + ": " + messageNew.message);
                        viewHolder.llRoot.setVisibility(View.VISIBLE);
                        // A STATUS row is filled like a normal one but left invisible, so it takes
                        // up space without showing.
                        if (messageNew.getType() == -1) viewHolder.llRoot.setVisibility(View.INVISIBLE);
                        break;
                    case 3: //SYSTEM
                        // The URL image is shown only for a non-blank url, but TYPE_USER_HEART
                        // below forces it visible and fills it from a local drawable anyway.
                        if (StringUtils.IsNullOrWhiteSpace(messageNew.url)) {
                            viewHolder.systemUrlImage.setVisibility(View.GONE);
                        } else {
                            viewHolder.systemUrlImage.setVisibility(View.VISIBLE);

                        }
                        // Each system subtype sets its own icon and left text. Only
                        // TYPE_USER_HEART and TYPE_GIFT also fill systemRightText, and subtypes
                        // without a case leave icon and text as they were.
                        switch (messageNew.getSystemMessageType()) {
                            case TYPE_USER_JOIN:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin9);
                                viewHolder.systemText.setText(messageNew.message);
                                break;
                            case TYPE_FOLLOW_INDUCE:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin4);
                                viewHolder.systemText.setText(messageNew.message);
                                break;
                            case TYPE_GIFT_INDUCE:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin7);
                                viewHolder.systemText.setText(messageNew.message);
                                break;
                            case TYPE_SHARE_INDUCE:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin8);
                                viewHolder.systemText.setText(messageNew.message);
                                break;
                            case TYPE_USER_HEART:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin1);
                                String messageLeft = String.format(context.getString(R.string.auto_message_heart_left), messageNew.username);
                                String messageRight = context.getString(R.string.auto_message_heart_right);
                                viewHolder.systemText.setText(messageLeft);
                                viewHolder.systemRightText.setText(messageRight);

                                viewHolder.systemUrlImage.setVisibility(View.VISIBLE);
                                // The heart drawable is chosen from the numeric userId, so userId
                                // must parse as an int or parseInt throws NumberFormatException.
                                int id = ImageLoader.getHeartImageResource(Integer.parseInt(messageNew.userId));
                                viewHolder.systemUrlImage.setImageResource(id);
                                break;
                            case TYPE_FOLLOW:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin10);
                                viewHolder.systemText.setText(String.format(context.getString(R.string.auto_message_action_follow), messageNew.username, messageNew.message));
                                break;
                            case TYPE_GIFT:
                                viewHolder.systemIcon.setImageResource(R.drawable.icon_admin6);
                                messageLeft = String.format(context.getString(R.string.auto_message_action_gift_left), messageNew.username);
                                messageRight = context.getString(R.string.auto_message_action_gift_right);
                                viewHolder.systemText.setText(messageLeft);
                                viewHolder.systemRightText.setText(messageRight);
                                // The gift image is loaded from the message url at a 50dp square,
                                // converted to pixels for the screen density.
                                ImageLoader.setWebImage(viewHolder.systemUrlImage, messageNew.url, StringUtils.DpToPixel(context, 50), StringUtils.DpToPixel(context, 50));
                                break;
                        }
                        break;
                    case 4: //WELCOME
                        viewHolder.messageText.setText(messageNew.message);
                        break;
                }
            }
        } else if (viewHolder.llRoot != null) {
            viewHolder.llRoot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        // Clears text and visibility so a reused holder shows nothing from its last message.
        // A message with runHide hides the row again when it is bound.
        if (holder.messageText != null) {
            holder.messageText.setText("");
            holder.messageText.requestLayout();
        }

        if (holder.systemText != null) {
            holder.systemText.setText("");
            holder.systemText.requestLayout();
        }

        if (holder.systemRightText != null) {
            holder.systemRightText.setText("");
            holder.systemRightText.requestLayout();
        }

        if (holder.llRoot != null) {
            // Visibility is set back to VISIBLE because bind leaves INVISIBLE on STATUS and hidden
            // rows.
            holder.llRoot.setVisibility(View.VISIBLE);
            holder.llRoot.requestLayout();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The raw message type is the view type, so onCreateViewHolder receives values such as -1
        // directly.
        return messages.get(position).getType();
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llRoot;

        TextView levelText;
        DynamicHeightTextView messageText;

        CircleImageView systemIcon;
        DynamicHeightTextView systemText;
        DynamicHeightTextView systemRightText;
        ImageView systemUrlImage;

        public ChatViewHolder(View itemView) {
            super(itemView);
            llRoot = (LinearLayout) itemView.findViewById(R.id.llRoot);

            levelText = (TextView) itemView.findViewById(R.id.tvLevel);
            messageText = (DynamicHeightTextView) itemView.findViewById(R.id.tvMessage);

            systemIcon = (CircleImageView) itemView.findViewById(R.id.ivSystem);
            systemText = (DynamicHeightTextView) itemView.findViewById(R.id.tvSystem);
            systemRightText = (DynamicHeightTextView) itemView.findViewById(R.id.tvSystemRight);
            systemUrlImage = (ImageView) itemView.findViewById(R.id.ivSystemUrl);
        }
    }

    /**
     * Add and remove durations of 0 make rows appear and vanish at once; change animations, such
     * as after notifyItemChanged, run for 1000 ms.
     */
    public static class ChatItemAnimator extends DefaultItemAnimator {
        public ChatItemAnimator() {
            setAddDuration(0);
            setRemoveDuration(0);
            setChangeDuration(1000);
        }
    }
}
