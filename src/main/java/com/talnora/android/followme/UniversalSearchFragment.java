/*
 * Runs one free-text search across several content tables in the local database and lists the
 * ranked hits. A background init task loads theme metrics, localized strings and search settings,
 * then wires up the search box. Typing or the keyboard's search key calls performSearch, which
 * starts a new UniversalSearchTask for the query in place of any task still pending or running.
 * That task builds one UNION ALL statement from a SELECT for each unlocked content type and binds
 * a "%term%" value to each LIKE placeholder. It then scores each row against the space-separated
 * terms and keeps rows that score above zero. On the UI thread the kept rows become the shared
 * searchResults list, which FMSearchResultsAdapter sorts and draws, and which onItemClick maps
 * back to a detail fragment by type.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_wcd15.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UniversalSearchFragment extends TimedFragment implements
		TextWatcher, AdapterView.OnItemClickListener {

	/**
	 * Each constant is compared with the typeText column of a result row. Most are the literal
	 * written into the matching SELECT. DAILY and DOCUMENT instead have to equal values stored in
	 * documents.type, because that block selects the column as typeText.
	 */
	private static final String SPEAKER = "speaker";
	private static final String EVENT = "event";
	private static final String EXHIBITOR = "exhibitor";
	private static final String LOCALPLACE = "localplace";
	private static final String PAPER = "paper";
	private static final String PERSON = "person";
	private static final String PRODUCT = "product";
	private static final String PLACE = "place";
	private static final String BOOK = "book";
	private static final String ALERT = "alert";
	private static final String DAILY = "daily";
	private static final String DOCUMENT = "document";
	
	public static final String TAG = "UniversalSearchFragment";

	/**
	 * Progress dialog of the latest search. A task's onPreExecute dismisses any dialog still open
	 * before showing its own, and onPostExecute dismisses it again.
	 */
	private ProgressDialog pd;
	
	/**
	 * Replaced on the UI thread by each finished, uncancelled search. The adapter sorts this list
	 * in place and onItemClick reads it by list position, so both see the same order.
	 */
	private ArrayList<FMSearchResult> searchResults;

	EditText etSearchText;
	TextView tvSearchResultCount;
	/**
	 * Time of the last text change that handleTextChange accepted. Later changes arriving within
	 * searchAutoStartDelay milliseconds of it are ignored.
	 */
	private Date lastSearch;
	/**
	 * Most recent search task, or null after cancelSearch. performSearch checks its query and
	 * status before deciding whether to replace it.
	 */
	private UniversalSearchTask ust;
	
	/**
	 * Both are read by the init task. The length is the minimum number of characters (counted
	 * before trimming) that schedules a search. The delay is in milliseconds and is used both for
	 * the throttle and for postDelayed.
	 */
	int searchAutoStartLength;
	int searchAutoStartDelay;

	/**
	 * These flags change both the SQL built for abstracts (extra columns, joins and LIKE clauses)
	 * and which abstract fields are scored. The two must stay in step.
	 */
	boolean abstractsSearchAuthor;
	boolean abstractsSearchBody;
	
	String defaultActionBarTitle;
    String actionBarSearchString;
    
    String searchingString;
    String pleaseWaitString;
    
    /**
     * listMetrics comes from the "default" list metrics. The other three are its "table", "row"
     * and "section-header" children, and each is null when that key is missing.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject separatorMetrics;
	
    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;
    
    /**
     * Theme image shown as the arrow in every result row.
     */
    String disclosureIconPath;
    
	public UniversalSearchFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the search_results layout through the base class's overload, which takes a
		// layout id.
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.search_results);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Universal Search");

		// Setup runs here rather than in onCreateView because the init task needs the attached
		// activity and the inflated views.
		init();
	}
	
	@Override
	public void onBackPressed(boolean hardwarePressed) {
		// While the search box has focus, the first back press only drops focus and hides the
		// keyboard. A second press goes to the base class.
		if (etSearchText.hasFocus()) {
			etSearchText.clearFocus();
			hideKeyboard();
		} else {
			super.onBackPressed(hardwarePressed);
		}
	}

	/**
	 * Settings load in a background task. The listeners are only attached in that task's
	 * onPostExecute, so no search can start before the fields it reads are set.
	 */
	private void init() {
		
		//Load variables in the background
		new InitializeUniversalSearchTask().execute();
	}

	public void beforeTextChanged (CharSequence s, int start, int count, int after) {

	}
	
	public void onTextChanged (CharSequence s, int start, int before, int count) {
	}
	/**
	 * Runs after every edit, including setText calls made by performSearch and the init task, so
	 * those also pass through the throttle below.
	 */
	public void afterTextChanged(Editable s) {
		handleTextChange();
	}
	
	/**
	 * Example with delay 500 and minimum length 3. Typing "a" at 0 ms is accepted but too short,
	 * so the list is reset. "b" at 100 ms and "c" at 200 ms fall inside the window and are
	 * ignored. The next edit at 500 ms or later is accepted, and if the text is then at least 3
	 * characters long a search is posted 500 ms later.
	 */
	private void handleTextChange() {
		// The Handler is built on the UI thread that delivers text events, so the posted runnable
		// also runs there and may touch views.
		Handler handler = new Handler();
		Runnable delayedAction = null;
		if (lastSearch == null
				|| new Date().getTime() - lastSearch.getTime() >= searchAutoStartDelay) {

			lastSearch = new Date();
			Editable e = etSearchText.getText();
			if (e.toString().length() >= searchAutoStartLength) {
				
				if (delayedAction != null) {
					handler.removeCallbacks(delayedAction);
				}
				delayedAction = new Runnable() {
					public void run() {
						// The text is read when the delay ends, not when the runnable is posted,
						// so the search uses whatever the box holds at that moment.
						performSearch(getSearchText(), false);
					}
				};
				handler.postDelayed(delayedAction, searchAutoStartDelay);

				
			} else {
				if (delayedAction != null) {
					handler.removeCallbacks(delayedAction);
				}
				resetSearch();
			}
		}
	}

	/**
	 * Puts back the default title, hides the result count and detaches the list's adapter. A task
	 * that is already running is not cancelled and can still fill the list.
	 */
	private void resetSearch() {
		setActionBarTitle(defaultActionBarTitle);
		tvSearchResultCount.setVisibility(View.GONE);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(null);
	}

	private void performSearch() {
		performSearch(getSearchText(), false);
	}

	/**
	 * Updates the box only when its trimmed text differs, and that update fires afterTextChanged
	 * again. A null query never searches. With ignoreDupicateSearch true, a query equal to the
	 * last task's query is skipped; getQuery maps a null stored query to "".
	 */
	public void performSearch(String query, boolean ignoreDupicateSearch) {
		etSearchText = (EditText) findViewById(R.id.searchText);
		if (!etSearchText.getText().toString().trim().equals(query)) {
			etSearchText.setText(query);
		}
		if (query == null || ust != null && ust.getQuery().equals(query)
				&& ignoreDupicateSearch) {
			// do nothing if query is the same as the one last submitted
		} else {
			// An AsyncTask can execute only once, so a finished task is swapped for a fresh one.
			if (ust == null || ust.getStatus() == AsyncTask.Status.FINISHED) {
				ust = new UniversalSearchTask(query);
			}
			// A pending or running task is cancelled with interruption and replaced. A cancelled
			// AsyncTask never gets onPostExecute, and its doInBackground keeps no results, so it
			// cannot overwrite the newer search. Its dialog is dismissed by the next task's
			// onPreExecute.
			if (ust.getStatus() == AsyncTask.Status.RUNNING
					|| ust.getStatus() == AsyncTask.Status.PENDING) {
				ust.cancel(true);
				ust = new UniversalSearchTask(query);
			}
			ust.execute();
		}
	}
	
	/**
	 * Called by init when the box is empty. Clearing ust also means the next performSearch will
	 * not treat any query as a duplicate.
	 */
	private void cancelSearch() {
		if (ust != null) {
			if (ust.getStatus() == AsyncTask.Status.RUNNING
					|| ust.getStatus() == AsyncTask.Status.PENDING) {
				ust.cancel(true);
			}
			ust = null;
		}
	}

	
	private String getSearchText() {
		
    	// The view is looked up again on each call rather than relying on the field.
    	etSearchText = (EditText) findViewById(R.id.searchText);
		return etSearchText.getText().toString().trim();
	}

	/**
	 * One instance serves exactly one query. Its queryParams list is built alongside the SQL, so
	 * the bound values line up with the ? placeholders.
	 */
	private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean>
			implements DialogInterface.OnCancelListener {

		/**
		 * Each task runs onPostExecute at most once, so this is null there. A new adapter is
		 * created each time, and its constructor sorts searchResults.
		 */
		FMSearchResultsAdapter adapter;
		private String query;
		/**
		 * Holds one "%term%" value per ? placeholder, in the order the blocks and clauses are
		 * appended by getQuery.
		 */
		List<String> queryParams;
		ArrayList<FMSearchResult> results;

		public String getQuery() {
			return query == null ? "" : query;
		}

		public UniversalSearchTask(String query) {
			this.query = query;
		}

		public void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			pd = new ProgressDialog(activity);
			// The title and message strings are set by the init task before the search listeners
			// exist.
			pd.setTitle(searchingString);
			pd.setMessage(pleaseWaitString);
			// Cancelling the dialog, for example with back, calls onCancel and so cancels this
			// task.
			pd.setCancelable(true);
			pd.setIndeterminate(true);
			pd.setOnCancelListener(this);
			pd.show();

		}

		/**
		 * Runs off the UI thread. The query is split on single spaces, so "a  b" gives ["a", "",
		 * "b"]. scoreTerms skips the empty term, but the SQL still binds "%%" for it, and "%%"
		 * matches every non-null value.
		 */
		protected Boolean doInBackground(Void... unused) {
			UserDatabase.logAction(activity, "UniversalSearch", query);
			String[] splitQuery = query.split(" ");
			ArrayList<String> terms = new ArrayList<String>(Arrays.asList(splitQuery));
			
			queryParams = new ArrayList<String>();
			// This local holds the SQL text and hides the field of the same name, which keeps the
			// user's query. getQuery also fills queryParams, so the parameter array can only be
			// built after it.
			String query = getQuery(terms);
			String[] paramArray = null;
			int paramCount = queryParams.size();
			if (paramCount > 0)
				paramArray = queryParams.toArray(new String[paramCount]);
			
			Cursor resultCursor = FMDatabase.getDatabase(activity).rawQuery(query, paramArray);
			ArrayList<FMSearchResult> tempSearchResults = new ArrayList<FMSearchResult>();
			// Event and alert times are formatted in the event's time zone, not the device's.
			SimpleDateFormat dateFormat = Utils.getDateTimeFormat(activity);
		    dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			// Every SELECT block uses the same nine column aliases, which UNION ALL needs. That
			// lets one set of indexes serve every row type.
			int typeTextColumn = resultCursor.getColumnIndex("typeText");
			int columnId = resultCursor.getColumnIndex("_id");
			int columnName = resultCursor.getColumnIndex("name");
			int columnDate = resultCursor.getColumnIndex("date");
			int columDescription = resultCursor.getColumnIndex("description");
			int columnMeta1 = resultCursor.getColumnIndex("meta1");
			int columnMeta2 = resultCursor.getColumnIndex("meta2");
			int columnMeta3 = resultCursor.getColumnIndex("meta3");
			int columnMeta4 = resultCursor.getColumnIndex("meta4");
			while (resultCursor.moveToNext()) {
				if (isCancelled())
					break;
				FMSearchResult result = new FMSearchResult();
				result.id = resultCursor.getLong(columnId);
				result.name = resultCursor.getString(columnName);
				result.description = resultCursor.getString(columDescription);

				// score each potential search result based on how many words
				// from the query match the name of the result
				String resultType = resultCursor.getString(typeTextColumn);
				result.type = resultType;
				double score =  0;
				boolean addResult = true;
				int divisor = 0;
				// The title is scored with maximum 200, and the cast drops the fraction, so 133.33
				// becomes 133.
				int mainScore = (int) scoreTitle(terms, result.name);
				// Each branch sets the localized label, parses a configurable colour with a hex
				// default, and adds metadata scores. It adds one to divisor for every field it
				// scores, so the metadata part becomes an average.
				if (resultType.equals(EXHIBITOR)) {
					result.typeText = SyncEngine.localizeString(activity,
							"Exhibitor", "Exhibitor", "Exhibitors")
							.toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchExhibitorColor", "#6B6BC7"));
					// Scores the exhibitor's own description before it is replaced below by the
					// booth text.
					score += scoreMetaData(terms, result.description);
					divisor++;
					// Booth numbers are scored with title weight (200) but are still averaged with
					// the description.
					score += scoreTitle(terms, resultCursor.getString(columnMeta1));
					divisor++;

					if (!resultCursor.isNull(columnMeta1)) {
						result.description = SyncEngine.localizeString(activity,
								"Booths", "Booths", "Exhibitors")
								+ ": " + resultCursor.getString(columnMeta1);
					} else {
						result.description = null;
					}
					
				} else if (resultType.equals(EVENT)) {
					result.typeText = SyncEngine.localizeString(activity, "Event", "Event",
							"Events").toUpperCase();
					// Dates are stored in seconds and Date wants milliseconds, hence the factor of
					// 1000.
					Date date = new Date(resultCursor.getLong(columnDate) * 1000);
					result.description = dateFormat.format(date);

					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchEventColor", "#2AAA67"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;							
					score += scoreMetaData(terms, resultCursor.getString(columnMeta2));
					divisor++;							
					score += scoreMetaData(terms, resultCursor.getString(columnMeta3));
					divisor++;							
				} else if (resultType.equals(SPEAKER)) {
					result.typeText = SyncEngine.localizeString(activity,
							"Speaker", "Speaker", "Speakers").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchSpeakerColor", "#428F92"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;
					score += scoreMetaData(terms, resultCursor.getString(columnMeta2));
					divisor++;
				}  else if (resultType.equals(LOCALPLACE)) {
					result.typeText = SyncEngine.localizeString(activity,
							"Local Place", "Local Place", "LocalPlaces").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchLocal PlaceColor", "#3FDADA"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;
					score += scoreMetaData(terms, resultCursor.getString(columnMeta2));
					divisor++;
					score += scoreMetaData(terms, resultCursor.getString(columnMeta3));
					divisor++;
				} else if (resultType.equals(PAPER)) {
					result.typeText = SyncEngine.localizeString(activity,
							"Abstract", "Abstract", "Abstracts").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchAbstractColor", "#8246AA"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;							
					// These checks mirror the columns and joins getAbstractsQuery selected under
					// the same flags.
					if (abstractsSearchBody) {
						score += scoreMetaData(terms, resultCursor.getString(columnMeta2));
						divisor++;							
					}
					if (abstractsSearchAuthor) {
						score += scoreMetaData(terms, resultCursor.getString(columnMeta3));
						divisor++;							
						score += scoreMetaData(terms, resultCursor.getString(columnMeta4));
						divisor++;							
					}
					
				} else if (resultType.equals(PERSON)) {
					result.typeText = SyncEngine.localizeString(activity,
							"Attendee", "Attendee", "People").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchAttendeeColor", "#FA8072"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;
					score += scoreMetaData(terms, resultCursor.getString(columnMeta2));
					divisor++;
				} else if (resultType.equals(PRODUCT)) {
					result.typeText = SyncEngine.localizeString(activity,
							"Product").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchProductColor", "#E660E6"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;
				} else if (resultType.equals(PLACE)) {
					result.typeText = SyncEngine.localizeString(activity,
					"Place", "Place", "Maps").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchMapColor", "#DB7D33"));
				}  else if (resultType.equals(BOOK)) {
					result.typeText = SyncEngine.localizeString(activity,
					"Book").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchBookColor", "#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;
					score += scoreMetaData(terms, resultCursor.getString(columnMeta2));
					divisor++;
				}  else if (resultType.equals(ALERT)) {
					// Alerts dated in the future are dropped, so an alert only appears once its
					// time has passed.
					Date date = new Date(resultCursor.getLong(columnDate) * 1000);
					if (date.getTime() > new Date().getTime()) {
						addResult = false;
					} else {
						result.typeText = SyncEngine.localizeString(activity,
						"Alert", "Alert", "Alerts").toUpperCase();
						result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
								"searchAlertColor", "#DB7D33"));
						score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
						divisor++;
						result.description = dateFormat.format(date);
					}
				}  else if (resultType.equals(DAILY)) {
					result.typeText = SyncEngine.localizeString(activity,
					"Show Daily").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchDailyColor", "#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;							
				}  else if (resultType.equals(DOCUMENT)) {
					result.typeText = SyncEngine.localizeString(activity,
					"Show Document").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(activity,
							"searchDocumentColor", "#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(columnMeta1));
					divisor++;
				} 
				
				// Example for an event with the query "data" and the title "Data Science". The
				// title is a prefix match: 100 + 100 × 4/12 = 133.33, cast to 133. meta1 "big
				// data" contains the term but does not start with it: 12.5 + 12.5 × 4/8 = 18.75.
				// meta2 and meta3 are null and score 0. The average is 18.75/3 = 6.25, so the
				// final score is 139.25. Rows with a total of zero are dropped.
				if (addResult) {
					// metadata scores are averaged, the title score is added on top
					result.score = divisor > 0 ? score / divisor : score;
					result.score += mainScore;
					if (result.score > 0) {
						tempSearchResults.add(result);
					}
				}
			}
			// Reached after a normal end or after a cancel breaks the loop, so the cursor is
			// closed in both cases.
			resultCursor.close();
			// Results from a cancelled task are discarded so they cannot replace those of the
			// newer query. They reach the list in onPostExecute, on the UI thread.
			if (!isCancelled()) {
				results = tempSearchResults;
			}

			return true;
		}

		public void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				// The shared list is swapped first because the new adapter's constructor sorts
				// searchResults.
				searchResults = results;
				if (adapter == null) {
					adapter = new FMSearchResultsAdapter();
				} else {
					adapter.notifyDataSetChanged();
				}

				ListView list = (ListView) findViewById(android.R.id.list);
				list.setAdapter(adapter);
				list.setOnItemClickListener(UniversalSearchFragment.this);

				// An empty query hides the count and puts back the default title instead of
				// showing a count.
				if (query != null && query.length() > 0) {
					tvSearchResultCount.setText(SyncEngine.localizeString(activity,
								"Your search returned") + " " + adapter.getCount() + " "
								+ SyncEngine.localizeString(activity,"results") + ".");
					tvSearchResultCount.setVisibility(View.VISIBLE);
					
					setActionBarTitle(actionBarSearchString + " \"" + query + "\"");
				} else {
					tvSearchResultCount.setVisibility(View.GONE);
					setActionBarTitle(defaultActionBarTitle);
				}
			}
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		/**
		 * Each enabled block ends with UNION ALL except the documents block, which adds none, so
		 * it must stay the final one appended. Without it, the last block's UNION ALL is dropped.
		 */
		public String getQuery(List<String> terms) {
			// The order of the blocks decides the order of the placeholders. It matches
			// queryParams because each block method adds its values as it appends its clauses. If
			// every content type is locked, the result is an empty string.
			StringBuilder q = new StringBuilder();

			if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
				q.append(getExhibitorQuery(terms));
			}

			if (!SyncEngine.isFeatureLocked(activity, "events", false)) {
				q.append(getEventQuery(terms));
			}
			
			if (!SyncEngine.isFeatureLocked(activity, "speakers", false)) {
				q.append(getSpeakerQuery(terms));
			}
			
			if (!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
				q.append(getLocalPlaceQuery(terms));
			}

			if (AbstractsList.areAbstractsUnlocked(activity)) {
				q.append(getAbstractsQuery(terms));
			}

			if (!SyncEngine.isFeatureLocked(activity, "people", false)) {
				q.append(getPeopleQuery(terms));
			}
			
			if (!SyncEngine.isFeatureLocked(activity, "products", false)) {
				q.append(getProductsQuery(terms));
			}

			if (!SyncEngine.isFeatureLocked(activity, "places", false)) {
				q.append(getPlacesQuery(terms));
			}

			if (!SyncEngine.isFeatureLocked(activity, "books", false)) {
				q.append(getBooksQuery(terms));
			}

			if (!SyncEngine.isFeatureLocked(activity, "alerts", false)) {
				q.append(getAlertsQuery(terms));
			}

			if (!SyncEngine.isFeatureLocked(activity, "documents", false)) {
				q.append(getDocumentsDailiesQuery(terms));						
			} else if (q.length() > 0) {
				// Removes the trailing " UNION ALL " left by the last block that was appended.
				q.setLength(q.length() - QueryBuilder.UNION_ALL.length());
			}

			return q.toString();
		}

		/**
		 * Cancels with interruption. AsyncTask then calls onCancelled instead of onPostExecute.
		 */
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			
		}

		/**
		 * Adds one copy for each ? in the clause just appended. For example, the term "ai" with 3
		 * instances adds "%ai%" three times.
		 */
		public void addTermToParams(String term, int instances) {
			String param = "%" + term + "%";
			for (int i =0; i < instances; i++) {
				queryParams.add(param);
			}
			
			
		}
		public void addTermToParams(String term) {
			queryParams.add("%" + term + "%");
		}
		
		/**
		 * Each term adds a three-column OR group, and QueryBuilder joins the groups with OR. A row
		 * therefore matches if any term matches any column; scoreTerms later requires all terms to
		 * appear in one field.
		 */
		public String getExhibitorQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT exhibitors.rowid as _id, 'exhibitor' as typeText, name as name, description as description, 0 as date, boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4 "
					+ "FROM exhibitors WHERE ");

			String queryPart = "exhibitors.name LIKE ? OR exhibitors.description LIKE ? OR boothNumbers LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 3);
			}

			b.addUnionAll();

			return b.getQuery();
		}

		public String getEventQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4 "
					+ "FROM schedules "
					+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
					+ "WHERE ");

			// The unlisted filter sits inside each term's group, so it holds for every OR branch
			// and not only the first.
			String queryPart = "schedules.unlisted = 0 AND (sessions.title LIKE ? OR sessions.description LIKE ? OR sessions.locationDescription LIKE ? OR schedules.locationDescription LIKE ?)";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 4);
			}

			b.addUnionAll();

			return b.getQuery();
		}

		public String getSpeakerQuery(List<String> terms) {
			// "company description" gives the company column the alias description without the AS
			// keyword.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers "
					+ "WHERE ");

			String queryPart = "name LIKE ? OR bio LIKE ? OR company LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 3);
			}

			b.addUnionAll();

			return b.getQuery();
		}
		
		public String getLocalPlaceQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, address as meta3, 0 as meta4 "
					+ "FROM localPlaces "
					+ "WHERE ");

			String queryPart = "name LIKE ? OR type LIKE ? OR subType LIKE ? OR address LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 4);
			}
			
			b.addUnionAll();

			return b.getQuery();
		}

		/**
		 * This block is built by hand because its column list depends on abstractsSearchAuthor.
		 * With that flag on, the LEFT OUTER JOINs give one row per linked speaker, and DISTINCT
		 * removes only fully identical rows.
		 */
		public String getAbstractsQuery(List<String> terms) {
			StringBuilder query = new StringBuilder();
			query.append("SELECT DISTINCT papers.rowid as _id, '").append(PAPER);
			query.append("' as typeText, papers.name as name, '' as description, 0 as date,")
					.append(" papers.keywords as meta1, papers.body as meta2, papers.authors as meta3,");
			if (abstractsSearchAuthor) {
				query.append(" speakers.name as meta4 FROM "
					+ "papers ");
				query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId ");
			} else {
				query.append(" 0 as meta4 FROM papers ");
			}
			query.append("WHERE ");
			

			QueryBuilder b = new QueryBuilder(query.toString());

			String queryPartKeywords = "papers.name LIKE ? OR papers.keywords LIKE ? ";
			// Refers to speakers.name, which only exists through the join. That is why it is
			// appended only under the same flag that adds the join.
			String queryPartAuthor = "papers.authors LIKE ? OR speakers.name LIKE ? ";
			String queryPartBody = "papers.body LIKE ? ";

			for (String term : terms) {
				b.append(queryPartKeywords);
				// Counts this group's placeholders: 2 for name and keywords, plus 2 for the
				// authors clause, plus 1 for the body clause, so at most 5.
				int instances = 2;
				if (abstractsSearchAuthor) {
					b.append(queryPartAuthor);
					instances+=2;
				}
				if (abstractsSearchBody) {
					b.append(queryPartBody);
					instances++;
				}
				addTermToParams(term, instances);
			}

			b.addUnionAll();

			return b.getQuery();
		}

		public String getPeopleQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM people "
					+ "WHERE ");

			String queryPart = "name LIKE ? OR company LIKE ? OR bio LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 3);
			}

			b.addUnionAll();

			return b.getQuery();
		}

		public String getPlacesQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 "
					+ "FROM places " + "WHERE ");

			String queryPart = "name LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 1);
			}

			b.addUnionAll();

			return b.getQuery();
		}

		public String getProductsQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'product' as typeText, name as name, description, 0 as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 "
					+ "FROM products " + "WHERE ");

			String queryPart = "name LIKE ? OR description LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 2);
			}

			b.addUnionAll();

			return b.getQuery();
		}

		
		public String getBooksQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, 0 as meta3, 0 as meta4 "
					+ "FROM books " + "WHERE  ");

			String queryPart = "name LIKE ? OR description LIKE ? OR type LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 3);
			}

			b.addUnionAll();

			return b.getQuery();
		}
		
		public String getAlertsQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 "
					+ "FROM conferenceAlerts " + "WHERE ");

			String queryPart = "status LIKE ? OR description LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term, 2);
			}

			b.addUnionAll();

			return b.getQuery();
		}
		
		/**
		 * This is the only block that does not end with UNION ALL, so getQuery has to append it
		 * last. typeText comes from the type column, which onItemClick and the scoring branches
		 * compare with DAILY and DOCUMENT.
		 */
		public String getDocumentsDailiesQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, type as typeText, name as name, '' as description, 0 as date, url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 "
					+ "FROM documents " 
					+ "WHERE ");

			String queryPart = "name LIKE ? ";
			for (String term : terms) {
				b.append(queryPart);
				addTermToParams(term);
			}
			return b.getQuery();
		}

		/**
		 * The first clause is appended as is; each later one gets "OR " in front, and each is
		 * preceded by a space. For two terms and "name LIKE ? " this gives "... WHERE  name LIKE ?
		 * OR name LIKE ? ".
		 */
		private class QueryBuilder {
			static final String UNION_ALL = " UNION ALL ";
			StringBuilder query = new StringBuilder();
			private boolean firstAppend;

			public QueryBuilder(String base) {
				query.append(base);
				firstAppend = true;
			}

			public void append(String append) {
				query.append(" ");
				if (firstAppend) {
					firstAppend = false;
					query.append(append);
				} else {
					query.append("OR " + append);
				}
			}
			public void addUnionAll (){
				query.append(UNION_ALL);
			}

			public String getQuery() {
				return query.toString();
			}
		}
		
		/**
		 * Matching ignores case and surrounding spaces. Each non-empty term earns maxScore for an
		 * exact match, maxScore/2 plus a share scaled by length for a prefix, or maxScore/4 plus a
		 * share for a plain substring. If any term is missing the field scores 0. Otherwise the
		 * sum is divided by the number of terms counted. For example, with maxScore 200, "data" in
		 * "big data" gives 50 + 50 × 4/8 = 75.
		 */
		private double scoreTerms(ArrayList<String> terms, String string, int maxScore) {
			double score = 0.0;
			if (string == null || string.length() == 0) {
				return 0.0;
			}
			int termCount = 0;
			
			string = string.toLowerCase().trim();
			for (String term : terms) {
				if (term == null || term.length() <= 0)
					continue;
				
				termCount++;
				term = term.toLowerCase().trim();
				
				if (string.contains(term)) {
					if (string.startsWith(term)) {
						// The string already starts with the term, so equal lengths here means the
						// two are identical.
						if (term.length() == string.length()) {
							// complete match
							score += maxScore;
						} else {
							// string starts with term
							score += (maxScore / 2.0) + ((maxScore / 2.0) * ((double)term.length() / (double)string.length()));
						}
					} else {
						score += (maxScore/4.0) + ((maxScore/4.0) * ((double)term.length() / (double)string.length()));
					}
				} else {
					// short circuit search - must match all terms to be considered valid result
					score = 0.0;
					break;
				}
			}
			// If every term is empty, termCount stays 0 and the score is 0 instead of a division
			// by zero.
			return termCount == 0 ? 0.0 : score / termCount;
		}
		
		private double scoreTitle(ArrayList<String> terms, String string) {
			return scoreTerms(terms,string,200);
		}
		
		private double scoreMetaData(ArrayList<String> terms, String string) {
			return scoreTerms(terms,string,50);
		}
	}
	
	private class FMSearchResult implements Comparable<FMSearchResult> {
		long id;
		String description;
		double score = 0;
		String name;
		String type;
		String typeText;
		int typeColor;
		/**
		 * Sorts by score from highest to lowest, and equal scores by trimmed name in lexical
		 * order.
		 */
		public int compareTo(FMSearchResult another) {
			// The other result's score is compared with this one's, which gives descending order
			// by score.
			int compareResult = Double.valueOf(another.score).compareTo(score);
			if (compareResult == 0) {
				compareResult =  name.trim().compareTo(another.name.trim());
			}
			return compareResult;
		}
	}
	
	  @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	
		  	// Positions match searchResults because the adapter sorted that same list in place and
		  	// draws from it.
		  	FMSearchResult result = searchResults.get(position);
	    	String resultType = result.type;
	    	long primaryKey = result.id;
	    	
	    	Fragment fragment = null;
	    	
	    	Bundle args = new Bundle();
	    	
	    	if(resultType.equals(EXHIBITOR)){
	    		fragment = new ExhibitorDetailFragment();
	    	} else if(resultType.equals(EVENT)){
	    		fragment = new EventDetailFragment();
	    	} else if(resultType.equals(SPEAKER)){
	    		fragment = new SpeakerDetailFragment();
	    	} else if(resultType.equals(LOCALPLACE)){
	    		fragment = new LocalPlaceDetailFragment();
	    	} else if(resultType.equals(PAPER)){
	    		fragment = new AbstractDetailFragment();
	    	} else if(resultType.equals(PERSON)){
	    		fragment = new PersonDetailFragment();
	    	} else if(resultType.equals(PRODUCT)){
	    		Bundle extras = new Bundle();
	    		// Every fragment receives the row's primary key under "id" just before it is
	    		// launched below.
	    		args.putLong("id", primaryKey);
	    		fragment = new ProductDetailFragment();
    	    	fragment.setArguments(extras);
	    	} else if(resultType.equals(PLACE)){
	    		// The places helper picks the fragment itself from the place's key.
	    		fragment = PlacesListFragment.handlePlacesAction(activity, primaryKey);
	    	} else if(resultType.equals(BOOK)){
	    		fragment = new BookFragment();
	    	} else if(resultType.equals(ALERT)){
	    		fragment = new AlertDetailFragment();
	    		// Alert details opened from search are told they are not in the sidebar.
	    		args.putBoolean("inSidebar", false);
	    	} else if(resultType.equals(DAILY) || resultType.equals(DOCUMENT)){
	    		fragment = new ShowDocumentsFragment();
	    	}
	    	
	    	// Nothing opens for an unknown type, or when the activity is missing or is not a
	    	// FragmentLauncher.
	    	if(fragment != null && activity != null && activity instanceof FragmentLauncher){
	    		args.putLong("id", primaryKey);
	    		fragment.setArguments(args);
	    		activity.addFragment(this, fragment);
	    	}
	    }
	  
	/**
	 * Builds a search screen from an action's parameters. A "query" entry is passed as an
	 * argument, and the init task's onPostExecute runs it as a search.
	 */
	public static UniversalSearchFragment handleSearchFragmentAction(Context ctx,
			HashMap<String, String> parameters) {
		
		UniversalSearchFragment fragment = new UniversalSearchFragment();
		if (parameters.containsKey("query")) {
			Bundle args = new Bundle();
			args.putString("query", parameters.get("query"));
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Draws the shared searchResults list. Sorting happens once, in the constructor, so the list
	 * must already hold the new results when the adapter is created.
	 */
	public class FMSearchResultsAdapter extends BaseAdapter {

		public FMSearchResultsAdapter() {
			Collections.sort(searchResults);
		}

		public int getCount() {
			return searchResults.size();
		}

		public Object getItem(int position) {
			return searchResults.get(position);
		}

		public long getItemId(int position) {
			// Row ids are positions; onItemClick resolves rows through searchResults rather than
			// through this id.
			return position;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {

			ListViewHolder holder;
			if (view == null) {
				holder = new ListViewHolder();
				// New rows only: the views are found once and kept in the holder, and the
				// disclosure arrow image is loaded once per created row.
				view = ListUtils.getSearchResultLayout(activity);
				holder.listTitle = (TextView)view.findViewById(R.id.title );
				holder.listCaption = (TextView)view.findViewById(R.id.caption);
				holder.arrow = (ImageView)view.findViewById(R.id.arrow);
				
				//Set the displayImage for the arrow
		        imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

				view.setTag(holder);
				
			} else {
				holder = (ListViewHolder)view.getTag(); 
			}

			FMSearchResult result = searchResults.get(position);
			holder.listTitle.setText(result.name);
			// A null description hides the caption, for example an exhibitor without booth
			// numbers.
			if (result.description != null) {
				holder.listCaption.setText(result.description);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			TextView type = (TextView) view.findViewById(R.id.type);
			type.setText(result.typeText);
			type.setTextColor(result.typeColor);

			return view;
		}
	}
	
	/**
	 * Fills the fields that both the search task and the adapter read. onPostExecute attaches the
	 * text listener and the search key handler only after all of them are set.
	 */
	private class InitializeUniversalSearchTask extends AsyncTask<Void, Void, Void>{
	 
	   @Override
	   protected Void doInBackground(Void... param) {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			// optJSONObject returns null for a missing key. That is why tableMetrics is checked
			// before use, while rowMetrics is used directly.
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			separatorMetrics = listMetrics.optJSONObject("section-header");
			
			imageLoader = ImageLoader.getInstance();
	        // Initializes the shared image loader with its default configuration before the rows
	        // call displayImage.
	        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
	        
	        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	        
			defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
		    actionBarSearchString = SyncEngine.localizeString(activity, "Search for");
		    
			setActionBarTitle(defaultActionBarTitle);
			

			searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
			searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

			
			tvSearchResultCount = (TextView) findViewById(R.id.resultCount);
	        abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
			abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
	        
			searchingString = SyncEngine.localizeString(activity, "Searching");
			pleaseWaitString = SyncEngine.localizeString(activity, "Please wait");
			
			return null;
	   }
	    
	   @Override
	   public void onPostExecute(Void v) {
	  
				etSearchText = (EditText) findViewById(R.id.searchText);
				etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));

				etSearchText.addTextChangedListener(UniversalSearchFragment.this);
				// The keyboard's search key hides the keyboard and searches right away, without
				// waiting for the typing delay.
				etSearchText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								boolean handled = false;
								if (actionId == EditorInfo.IME_ACTION_SEARCH) {
									hideKeyboard();
									performSearch();
									handled = true;
								}
								return handled;
							}

						});

				//Apply the search bar settings
				LinearLayout searchBar = (LinearLayout)parentView.findViewById(android.support.v7.appcompat.R.id.search_bar);
				ListUtils.applySearchBarMetrics(activity, searchBar);
				
		        Bundle args = getArguments();
				if (args != null) {
					// Setting the text fires the text watcher. Moving the cursor to the end and
					// searching with duplicate skipping then runs the requested query.
					if (args.containsKey("query")) {
						String query = args.getString("query");
						etSearchText.setText(query);
						etSearchText.setSelection(query.length());
						performSearch(query, true);
					}
				}
				
		        ListView list = (ListView)findViewById(android.R.id.list);
		        
		        //Turn on fast scrolling
		        list.setFastScrollEnabled(true);
				
				//Apply dividers if enabled
				if(rowMetrics.has("separator")){
					JSONObject listSeparator = rowMetrics.optJSONObject("separator");
					ColorDrawable color = new ColorDrawable(Color.parseColor(listSeparator.optString("color")));
					list.setDivider(color);
					list.setDividerHeight(Utils.dpToPx(activity, listSeparator.optInt("thickness")));
					
					//If we're using dividers in the list, then we should show a divider under the search bar
					View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
					LinearLayout.LayoutParams layoutParams;
					// Keeps the separator's existing layout params when it has them. Otherwise it
					// starts from a full-width 1-pixel line and then sets the height.
					if(searchBarSeparator.getLayoutParams() != null)
						layoutParams = (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams();
					else
						layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
					
					layoutParams.height = Utils.dpToPx(activity, listSeparator.optInt("thickness"));
					searchBarSeparator.setLayoutParams(layoutParams);
					searchBarSeparator.setBackgroundColor(Color.parseColor(listSeparator.optString("color")));
				}
				
				if(tableMetrics != null){
					JSONObject padding = tableMetrics.optJSONObject("padding");
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The table padding becomes the list's top and bottom margins.
					layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
					list.setLayoutParams(layoutParams);
					list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}

				// Any text already in the box, including text restored from the query argument, is
				// searched. With an empty box, any task is cancelled and dropped.
				if (getSearchText().length() > 0) {
					performSearch();
				} else {
					cancelSearch();
				}

				etSearchText.requestFocus();
				// Focuses the box and asks the input method to show the keyboard, so the user can
				// type straight away.
				InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);
	      
		   }
	}

}
