/*
 * Shows one of four help texts stored as app assets. The "LearnType" extra picks the asset file
 * and sets both titles. getAssetsString reads that file line by line into a single string for the
 * content view. The back icon finishes the activity.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LearnActivity extends BaseActivity {
    private ImageView legalBack;
    private TextView legalTitle;
    private TextView contentTitle;
    private TextView legalContent;

    private String contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_legal);
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        legalBack.setOnClickListener(this);
    }

    private void initData() {
        String type = getIntent().getStringExtra("LearnType");
        // The "LearnType" extra is a precondition, because equals is called on it directly; a
        // value matching none of the four branches leaves all views as laid out.
        if (type.equals("General")){
            contentText = getAssetsString("General.txt");
            legalTitle.setText(type);
            // The content title joins the type and the tips string with two spaces, e.g. "Power  "
            // followed by the tips text.
            contentTitle.setText(type + "  " + getResources().getString(R.string.tips));
            legalContent.setText(contentText);
        }else if (type.equals("Power")){
            contentText = getAssetsString("Power.txt");
            legalTitle.setText(type);
            contentTitle.setText(type + "  " + getResources().getString(R.string.tips));
            legalContent.setText(contentText);
        }else if (type.equals("Connect")){
            contentText = getAssetsString("Connect.txt");
            legalTitle.setText(type);
            contentTitle.setText(type + "  " + getResources().getString(R.string.tips));
            legalContent.setText(contentText);
        }else if (type.equals("FlightTips")){
            // FlightTips reads Flight.txt rather than a file named after the type, and its content
            // title omits the tips suffix.
            contentText = getAssetsString("Flight.txt");
            legalTitle.setText(type);
            contentTitle.setText(type);
            legalContent.setText(contentText);
        }
    }

    private void initView() {
        legalBack = (ImageView) findViewById(R.id.iv_legal_back);
        legalTitle = (TextView) findViewById(R.id.tv_legal_title);
        contentTitle = (TextView) findViewById(R.id.tv_content_title);
        legalContent = (TextView) findViewById(R.id.tv_legal_content);
    }

    /**
     * Appends "\n" after every line, the last included, and readLine strips the original
     * terminators, so "\r\n" files come out with "\n". On IOException it returns whatever was read
     * so far, which may be empty.
     */
    public String getAssetsString(String fileName) {

        StringBuffer stringBuffer = new StringBuffer();

        try {
            InputStream stream = getAssets().open(fileName);

            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }

            reader.close();
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's click handling runs first; this override then adds the back icon.
        super.onClick(v);

        switch (v.getId()){
            case R.id.iv_legal_back:
                finish();
                break;
        }
    }
}
