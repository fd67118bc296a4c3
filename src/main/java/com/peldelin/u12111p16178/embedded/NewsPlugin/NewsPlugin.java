/*
 * Activity that shows a list of posts built from the XML in the "WidgetData" intent extra. On
 * first creation it parses that XML on a worker thread behind a progress dialog. A main-thread
 * Handler then installs a postAdapter and starts a second worker that downloads item images and
 * the optional background image, after which the adapter is rebuilt with its last flag set to
 * true. The static title, textcolor and urlbackground fields are written by NewsXmlParser and read
 * here, so the adapter is built only after parsing ends. When the activity is recreated, the list
 * is restored from the saved state instead of being parsed again.
 */
package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.peldelin.u12111p16178.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * News plugin activity. Shows a list of news, events or RSS items.
 */
public class NewsPlugin extends Activity {
	/**
	 * Default list title; NewsXmlParser overwrites it after a successful parse, and parserss sets
	 * it to the feed's title.
	 */
	public static String title = "News";
	public static DisplayMetrics _displaymetrics;
	public static String textcolor;
	public static String urlbackground;
	private LinearLayout lineary;
	private ListView listact;
	/**
	 * Filled on a worker thread and read on the main thread only after the handler gets message 0;
	 * null means parsing failed.
	 */
	private ArrayList<PostItem> messages;
	private postAdapter adapter;
	/**
	 * Local path returned by the background download; an empty string means no background.
	 */
	private String pathbackground = "";
	private ProgressDialog progDailog;

	
	/**
	 * Runs NewsCacheDownload off the main thread, first for every post's images and then for
	 * urlbackground, passing the handler to both calls. The list is then refreshed through message
	 * 0 with the adapter's final flag set to true instead of false.
	 */
	private void startimagedownload() {

			final NewsCacheDownload di = new NewsCacheDownload();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						Log.d("NEWSADAPTER", "HANDLER");

						adapter = new postAdapter(NewsPlugin.this, R.layout.embedded_news_post_element, messages, textcolor, NewsPlugin.urlbackground, true);
						listact.setAdapter(adapter);
						break;
					case 1:
						// Message 1 applies the downloaded background on the main thread, because
						// it changes the layout.
						setBackgroundimage(pathbackground);
						break;
					}
				}
			};

			new Thread() {
				@Override
				public void run() {
					try {
						Log.d("NEWSDOWNLOAD", "1");
						di.DownloadImageFromUrl(messages, handler);
						Log.d("NEWSDOWNLOAD", "2");
						try {
							// An empty urlbackground skips the download, leaving pathbackground as
							// "" so setBackgroundimage does nothing.
							if (!NewsPlugin.urlbackground.equalsIgnoreCase(""))
								pathbackground = di.
										DownloadImageFromUrl(NewsPlugin.
												urlbackground, handler);
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("NEWSDOWNLOAD", "Exception");
						}

					} catch (Exception e) {
					}
					// Sent after both downloads even when either one throws, so the list is
					// refreshed in every case.
					handler.sendEmptyMessage(0);
				}
			}.start();
	}
	
	private void setBackgroundimage(String pathbackground) {
		if (!pathbackground.equalsIgnoreCase("")) {
			Drawable bg = Drawable.createFromPath(pathbackground);
			
			lineary.setBackgroundDrawable(bg);

		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.embedded_news_main);

    	// Fills the shared static display metrics before any adapter is created.
    	Display dpy = getWindowManager().getDefaultDisplay();
    	_displaymetrics = new DisplayMetrics();
    	dpy.getMetrics(_displaymetrics);
		listact = (ListView) findViewById(R.id.embedded_news_list);

		lineary = (LinearLayout) findViewById(R.id.embedded_news_linearmain);

		Intent intent = getIntent();
		String xmldata = intent.getStringExtra("WidgetData");
		// Without "WidgetData" the activity shows an error and a Timer thread calls finish() after
		// 5000 ms.
		if (xmldata == null) {
			Toast.makeText(this,"Invalid input data", Toast.LENGTH_LONG).show();
			setTitle("Invalid input data");
			Timer myTimer = new Timer();
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() { finish(); }
			}, 5000);
		} else {
			setTitle(title);
			// After recreation, the list saved in onSaveInstanceState is reused with the flag
			// true, so parsing and image download are skipped.
			if (savedInstanceState != null) {
				messages = savedInstanceState.getParcelableArrayList("messages");
				
				
	            // create adapter
	            adapter = new postAdapter(this, R.layout.embedded_news_post_element, messages, textcolor, urlbackground, true);
	            listact.setAdapter(adapter);
			} else {
				final NewsXmlParser parser = new NewsXmlParser();
				parser.setData(xmldata);
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 0:
							// messages is null when parse threw, or when an <rss> feed could not
							// be opened; in that case the error is shown and the activity closes
							// after 7000 ms.
							if (messages != null) {
								setTitle(title);
								adapter = new postAdapter(NewsPlugin.this, R.layout.embedded_news_post_element, messages, textcolor, urlbackground, false);
								listact.setAdapter(adapter);
								startimagedownload();
							} else {
								Toast.makeText(NewsPlugin.this,"RSS chanel not found", Toast.LENGTH_LONG).show();
								setTitle("RSS chanel not found");
								Timer myTimer = new Timer();
		                        myTimer.schedule(new TimerTask() {
		                            @Override
		                            public void run() {
		                            	finish();
		                            }
		                        }, 7000);
							}
						case 1:
							onRestart();
							break;
						}
					}
				};
				// The worker thread dismisses this dialog itself before posting message 0.
				progDailog = ProgressDialog.show(NewsPlugin.this, null, "Loading...", true);
				new Thread() {
					@Override
					public void run() {
						try {
							// Exceptions are swallowed, so messages stays null and the handler
							// takes the not-found path.
							messages = parser.parse(textcolor, urlbackground);
						} catch (Exception e) {
						}
						progDailog.dismiss();
						handler.sendEmptyMessage(0);
					}
				}.start();
			}
			
			listact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					onItemListbviewClick(position);

				}

			});

		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   // Lets recreation skip parsing; the posts are stored as parcelables under "messages".
	   outState.putParcelableArrayList("messages", messages);
	}
	
	
	
	protected void onItemListbviewClick(int position) {
		// position indexes messages directly, so the adapter must show posts in list order. News
		// and RSS posts open their link in NewsWebView; events open NewsDiscription with the
		// parsed description and the formatted date.
		if (messages.get(position).isevent == false) {
			Intent WebIntent = new Intent(this, NewsWebView.class);
			Bundle store = new Bundle();
			
			store.putString("link", messages.get(position).link);
			store.putString("title", messages.get(position).title);			
			WebIntent.putExtras(store);
			startActivity(WebIntent);
		} else {
			Intent NewsDiscription = new Intent(this, NewsDiscription.class);
			Bundle store = new Bundle();
			store.putString("discription", messages.get(position).getDescriptionParse());
			store.putString("title", messages.get(position).title);
			store.putString("date", messages.get(position).getDate());
			
			NewsDiscription.putExtras(store);
			startActivity(NewsDiscription);
		}

	}
}
