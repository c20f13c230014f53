/*
 * Builds the Korean address form on top of GlobalAddressLayout. The postcode button opens
 * PostCodeActivity for a result and passes it the postcode typed so far. The host activity must
 * forward its own onActivityResult to this class. The returned postcode, street address and city
 * then fill the inherited fields, and focus moves to the detail line.
 */
package com.gartavio.core.layout.address;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gartavio.core.PostCodeActivity;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.lovely.R;

/**
 * The address form for Korea: the postcode, street address and city come from the postcode search
 * page (PostCodeActivity), and the user types the detail line.
 */
public class KoreanAddressLayout extends GlobalAddressLayout {

    public KoreanAddressLayout(Activity activity) {
        super(activity, R.layout.layout_address_korean);

        findViewById(R.id.btnAddressPostcode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KoreanAddressLayout.this.activity, PostCodeActivity.class);
                // The trimmed current postcode goes out under the same key the result comes back
                // under, so the search page can start from it.
                intent.putExtra(PostCodeActivity.DAUM_POSTCODE, postcodeField.getText().toString().trim());
                // This request code is the only thing onActivityResult checks to know a result
                // belongs to this form.
                KoreanAddressLayout.this.activity.startActivityForResult(intent, ActivityType.PostCode.getValue());
            }
        });
    }

    /**
     * Fills the fields from the address picked on the postcode page; other results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request, a cancelled search or a missing Intent leaves every field
        // untouched.
        if (requestCode != ActivityType.PostCode.getValue() || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        postcodeField.setText(data.getStringExtra(PostCodeActivity.DAUM_POSTCODE));
        address1Field.setText(data.getStringExtra(PostCodeActivity.DAUM_ADDR1));
        cityField.setText(data.getStringExtra(PostCodeActivity.DAUM_CITY));
        // The detail line is the one field the search cannot fill, so the cursor is moved there
        // once the others are set.
        address2Field.requestFocus();
    }
}
