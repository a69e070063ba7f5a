// Stand-in for the custom ad page that HomePageActivity can open: a plain page with no ad.
package com.renmetia.pencilsketchportrait;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CustomAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setText("Ad");
        setContentView(page);
    }
}
