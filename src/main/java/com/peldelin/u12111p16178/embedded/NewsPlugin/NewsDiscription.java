/*
 * Shows one news entry: reads the "date", "title" and "discription" string extras from the
 * launching intent and puts them as they are into the three text views of its layout.
 */
package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.peldelin.u12111p16178.R;

/**
 * 
 * Отображение описание новосте
 * 
 *
 */

public class NewsDiscription extends Activity{
		/*
		 * OnCreate
		 */
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.embedded_news_discription);
	        TextView tVtitle=(TextView)findViewById(R.id.embedded_news_d_title);
			TextView tVtext=(TextView)findViewById(R.id.embedded_news_d_discription);
			TextView tVdate=(TextView)findViewById(R.id.embedded_news_d_date);
	        
			//Получем данные для 
			String datestr=getIntent().getStringExtra("date");
			String strTitle=getIntent().getStringExtra("title");
			// The key is spelled "discription", so the sender must use that exact spelling for the
			// text to appear.
			String discription=getIntent().getStringExtra("discription");
			//Заполняем поля:
			tVtitle.setText(strTitle);
			tVtext.setText(discription);
			tVdate.setText(datestr);
	    }
}
