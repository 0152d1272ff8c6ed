/*
 * Builds the detail screen for one issue: it resolves the issue from the intent's data URI, logs a
 * selection event, fills the text views and wires the cover, favorite-star and save-cover
 * controls. A cover is shown only when both the thumbnail and the cover file exist in the external
 * cache dir; otherwise a placeholder drawable and an "unavailable" toast are used. Tapping the
 * cover or the star pushes a new intent, carrying the same data URI and Issue.MIME_TYPE, onto the
 * parent when it is a StatefulActivityGroup. onDestroy clears the cover image and detaches its
 * button.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.misc.Mixpanel;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;

public class IssueActivity extends Activity {
	/**
	 * Runs inside a parent activity; getParent() is dereferenced without a null check.
	 */
	@Override
	public boolean onSearchRequested() {
		// This will route calls up to the parent activity.
		return getParent().onSearchRequested();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue);
		
		ContentCatalog catalog = ContentCatalog.getInstance(this);
        final Issue issue = catalog.fetchIssue(getIntent().getData());
        
        if(issue != null) {
        	final HashMap<String,String> properties = new HashMap<String,String>();
        	properties.put("Issue Identifier", issue.persistentId());
        	properties.put("Issue Title", issue.shortName());
        	
        	Mixpanel.logEvent(this, "Selected Issue", properties);
        } else {
        	// finish() does not end onCreate, so the second null check below is what skips the
        	// view setup.
        	finish();
        }
        
        if(issue != null) {
        	// The mature-audiences notice stays visible only for mature issues.
        	if(issue.isMature() == false) {
        		View matureAudiences = findViewById(R.id.MatureAudiences);
        		matureAudiences.setVisibility(View.GONE);
        	}
        	
        	ScrollView scroll = (ScrollView)findViewById(R.id.IssueScroll);
        	scroll.setVerticalScrollBarEnabled(false);
        	
        	TextView title = (TextView)findViewById(R.id.IssueTitle);
        	title.setText(issue.shortName());
        	
        	TextView description = (TextView)findViewById(R.id.DescriptionValue);
        	description.setText(issue.description());
        	
        	TextView pubPrice = (TextView)findViewById(R.id.PubAndPrice);
        	pubPrice.setText(issue.publisher() + "\n" + issue.price());
        	
        	TextView releaseDate = (TextView)findViewById(R.id.PubDate);
        	releaseDate.setText(issue.releaseDate());
        	
        	TextView writers = (TextView)findViewById(R.id.WriterValue);
        	writers.setText(issue.writersString());
        	TextView writerLabel = (TextView)findViewById(R.id.WriterLabel);
        	// Singular only for exactly one name; zero or several give the plural label.
        	if(issue.writers().size() == 1) {
        		writerLabel.setText("Writer");
        	} else {
        		writerLabel.setText("Writers");
        	}
        	
        	TextView illustrators = (TextView)findViewById(R.id.IllustratorValue);
        	illustrators.setText(issue.illustratorsString());
        	TextView illustratorLabel = (TextView)findViewById(R.id.IllustratorLabel);
        	if(issue.illustrators().size() == 1) {
        		illustratorLabel.setText("Illustrator");
        	} else {
        		illustratorLabel.setText("Illustrators");
        	}
        	
        	TextView identifier = (TextView)findViewById(R.id.IdentifierValue);
        	identifier.setText(issue.persistentId());
        	
        	ImageButton image = (ImageButton)findViewById(R.id.CoverButton);
        	final String filename = issue.coverFile();
        	
        	File coverFile = null;
        	Uri thumb = null;
        	
        	// The cover is only used when both the thumbnail and the cover are cached.
        	try {
        		// A null cover name leaves thumb and coverFile null, which selects the placeholder
        		// branch below.
        		if(filename != null ) {
        			// A null thumbnail name makes this File constructor throw
        			// NullPointerException, caught below with both values left null.
        			File thumbFile = new File(getExternalCacheDir(), issue.thumbFile());
        			File cacheFile = new File(getExternalCacheDir(), filename);

        			if(thumbFile.exists() && cacheFile.exists()) {
        				// The displayed URI points at the full cover file; the thumbnail file is
        				// only checked for existence.
        				thumb = Uri.fromFile(cacheFile);
        				coverFile = new File(getExternalCacheDir(), filename);
        			}
        		}
        	} catch(NullPointerException e) {
        		e.printStackTrace();
        	}

        	image.setClickable(false);
        	// Recycles any earlier bitmap before a new image is loaded, then hints the VM to
        	// collect.
        	Drawable existing = image.getDrawable();
        	if(existing != null && existing instanceof BitmapDrawable) {
        		BitmapDrawable existingBitmap = (BitmapDrawable)existing;
        		existingBitmap.getBitmap().recycle();
        		image.setImageURI(null);
        	}
        	System.gc();
        	
        	// Existence is checked again in case the cached cover vanished after the check above.
        	if(thumb != null && coverFile != null && coverFile.exists()) {
        		final Activity activity = this;
        		
        		image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Activity parent = activity.getParent();
						if(parent instanceof StatefulActivityGroup) {
							Intent intent = new Intent("us.pelberen.intent.action.VIEW_IMAGE");
			        		intent.setDataAndType(activity.getIntent().getData(), Issue.MIME_TYPE);
			        		((StatefulActivityGroup)activity.getParent()).pushIntent(intent, "Issue Cover View", null);
						}
					}
        		});
        		
        		// If decoding the cover runs out of memory, the placeholder and toast listener
        		// replace the viewer listener; clearing thumb also hides the save button further
        		// down.
        		try {
        			image.setImageURI(thumb);
        		} catch(OutOfMemoryError e) {
        			thumb = null;
        			
        			image.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Toast.makeText(activity, "This cover is currently unavailable.", Toast.LENGTH_SHORT).show();
						}
        			});
        			
        			image.setImageDrawable(ContentCatalog.getInstance(this).noCoverDrawable(this));
        		}
        	} else {
        		final Activity activity = this;
        		image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(activity, "This cover is currently unavailable.", Toast.LENGTH_SHORT).show();
					}
        		});

        		image.setImageDrawable(ContentCatalog.getInstance(this).noCoverDrawable(this));
        	}

        	ImageView favorite = (ImageView)findViewById(R.id.FavoriteIcon);
        	// The icon may be missing from the layout; its star state is read once here, from
        	// catalog.isFavorite.
        	if(favorite != null) {
        		if(catalog.isFavorite(issue)) {
        			favorite.setImageDrawable(getResources().getDrawable(R.drawable.star_active));
        		} else {
        			favorite.setImageDrawable(getResources().getDrawable(R.drawable.star_inactive));
        		}
        		
        		final Activity activity = this;
        		favorite.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				Activity parent = activity.getParent();
						if(parent instanceof StatefulActivityGroup) {
							Intent intent = new Intent(FavoriteActivity.FAVORITE_VIEW);
			        		intent.setDataAndType(activity.getIntent().getData(), Issue.MIME_TYPE);
			        		((StatefulActivityGroup)activity.getParent()).pushIntent(intent, "Issue Favorite View", null);
						}
						
						// The event is logged even when the parent is not a StatefulActivityGroup
						// and no view is pushed.
						final HashMap<String,String> properties = new HashMap<String,String>();
						properties.put("Issue Identifier", issue.persistentId());
						properties.put("Issue Title", issue.shortName());
						Mixpanel.logEvent(activity, "Favorited Issue", properties);
					}
				});
        	}

        	ImageView saveCover = (ImageView)findViewById(R.id.SaveImageIcon);
        	if(saveCover != null) {
        		// If there's no cover, the button is useless.        		
        		final File imageFile = coverFile;
        		// Hidden when no cover was loaded (including the out-of-memory case) or when
        		// Build.PRODUCT contains "NOOK".
        		if(thumb == null || coverFile == null || coverFile.exists() == false || Build.PRODUCT.contains("NOOK")) {
        			saveCover.setVisibility(View.GONE);
        		} else {
        			final Activity activity = this;
        			saveCover.setOnClickListener(new View.OnClickListener() {
        				public void onClick(View v) {
        					Toast.makeText(activity, "Saving cover to local image gallery...", Toast.LENGTH_LONG).show();
        					try {
    							// Inserts the cached cover with the issue's short name as title
    							// and its description; the progress toast is shown before this
    							// attempt, and any exception shows the error toast.
    							MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageFile.getAbsolutePath(), issue.shortName(), issue.description());
    						} catch (Exception e) {
    							Toast.makeText(activity, "Error saving file. Please try again later.", Toast.LENGTH_LONG).show();
    						}
        				}
        			});
        		}
        	}
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same as FavoriteActivity: all keys are left to the default dispatch path without
		// Activity's own handling.
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		ImageButton image = (ImageButton)findViewById(R.id.CoverButton);
		// Clearing the image and removing the button from its parent detach the cover bitmap from
		// the view tree before the GC hint.
		image.setImageURI(null);
		ViewGroup parent = (ViewGroup)image.getParent();
		parent.removeView(image);
		
		System.gc();
	}
}
