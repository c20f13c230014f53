/*
 * Inflates the invite layout, and a tap on its button opens a chooser to share a plain-text invite
 * message. After the share ends, the host calls complete(), which asks the listener given to
 * setBauShopListener to finish.
 */
package com.gartavio.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.lovely.R;

/**
 * Invite screen: shares the invite message through the system share sheet. The sheet is started
 * on the host activity, whose result (Outer_Invite) comes back through complete().
 */
public class InviteFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until setBauShopListener is called; complete() then does nothing.
     */
    private ProductActionListener bauShopListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        rootView.findViewById(R.id.btnInvite).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // ACTION_SEND with type text/plain lets any app that accepts shared text appear in the
        // chooser, with the invite string as EXTRA_TEXT.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fragment_invite_message));
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.fragment_invite_title));
        // Started on the activity rather than the fragment, so the request code
        // ActivityType.Outer_Invite.getValue() reaches the activity's onActivityResult unchanged;
        // that code is how the invite result is told apart.
        getActivity().startActivityForResult(chooser, ActivityType.Outer_Invite.getValue());
    }

    /**
     * Back from the share sheet: leaves the invite screen.
     */
    public void complete() {
        if (bauShopListener != null) {
            bauShopListener.finish();
        }
    }

    public void setBauShopListener(ProductActionListener bauShopListener) {
        this.bauShopListener = bauShopListener;
    }
}
