/*
 * Lets the user type a place query, shows autocomplete predictions while typing and full search
 * results on submit, and returns the chosen place's name and coordinates to the caller. setView
 * reads the initial text and a latitude/longitude from the launching Intent, and both kinds of
 * request are biased to that point through Task. Whether an asynchronous autocomplete reply may
 * replace the list depends on two things: the bIsEditText flag and whether fAutoCompleteWatcher is
 * attached. Submitting a search clears the flag and detaches the watcher, and tapping the text
 * field restores both. Tapping a cell returns a search result directly, first resolves a
 * prediction that has a place id, or runs a search with the prediction's name.
 */
package com.elvivan.brown.place;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.place.view.SearchPlaceListCell;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.PlaceAutoCompleteResult;
import com.elvivan.brown.util.PlaceItem;
import com.elvivan.brown.util.PlaceResult;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.Collections;
import java.util.List;

/***
 * 장소검색 Activity
 * Task를 통해 데이터를 가져온다.
 */

public class SearchPlaceActivity extends BaseActivity {
    /**
     * Becomes visible only when a search returns an empty list for non-blank text; autocomplete
     * replies and the clear button hide it.
     */
    private View fNoResultText;

    private View fSearchButton;
    private View fClearButton;
    private EditText fSearchText;
    private ListView fListView;

    /**
     * Created lazily by the first updateListView call, so the list has no adapter until some
     * result or the clear button arrives.
     */
    private SearchPlaceAdapter fSearchPlaceAdapter;

    /**
     * Bias point for search and autocomplete; each coordinate is -1 when the Intent lacks its
     * extra.
     */
    private double fLatitude;
    private double fLongitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before addEvent, because the listeners are attached to the views that setView
        // looks up.
        setView();
        addEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.gaScreen(R.string.ga_scr_placeResult);
    }

    private void setView() {
        setContentView(R.layout.place_search_activity);
        fNoResultText = findViewById(R.id.no_result_text);
        fSearchButton = findViewById(R.id.searchButton);
        fSearchText = (EditText) findViewById(R.id.searchText);
        fSearchText.requestFocus();
        fListView = (ListView) findViewById(R.id.search_place_listview);
        // 리스트뷰 맨 아래 구글로고 표시
        fListView.addFooterView(View.inflate(this, R.layout.google_logo, null), null, false);
        fClearButton = findViewById(R.id.button_clear);

        String searchText = getIntent().getStringExtra("placeSearchText");
        // Read before the first autocomplete request, which is biased to this point.
        fLatitude = getIntent().getDoubleExtra("placeSearchLat", -1);
        fLongitude = getIntent().getDoubleExtra("placeSearchLng", -1);
        // Lets the reply to the initial autocomplete request fill the list.
        bIsEditText = true;
        // Removing before adding keeps exactly one registration, since adding the same watcher
        // twice would make it fire twice per edit.
        fSearchText.removeTextChangedListener(fAutoCompleteWatcher);
        fSearchText.addTextChangedListener(fAutoCompleteWatcher);
        // The watcher is already attached, so this setText also schedules a delayed autocomplete
        // 100 ms later, on top of the immediate request below.
        fSearchText.setText(searchText);
        // The reply is applied only if the field still holds this exact text and bIsEditText is
        // still true.
        requestAutoComplete(fSearchText.getText().toString());

        // A non-empty initial text starts a full search right away. That search detaches the
        // watcher again, and drops the autocomplete replies still pending.
        if(!searchText.equals("")) {
            requestSearchData(searchText);
        }
    }

    @Override
    protected void addEvent() {
        super.addEvent();
        // 검색 버튼 클릭 시 검색을 요청한다.
        fSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_search);
                requestSearchData(fSearchText.getText().toString());
            }
        });

        // 엔터키 검색 처리
        fSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bResult = false;
                // Only the search IME action is consumed; other actions return false so the
                // default editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    requestSearchData(fSearchText.getText().toString());
                    bResult = true;
                }
                return bResult;
            }
        });

        fSearchText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the field after a search re-enables autocomplete and shows predictions
                // for the current text again.
                bIsEditText = true;
                fSearchText.removeTextChangedListener(fAutoCompleteWatcher);
                fSearchText.addTextChangedListener(fAutoCompleteWatcher);
                requestAutoComplete(fSearchText.getText().toString());
            }
        });

        // 클리어 버튼을 누르면 검색어를 Reset한다.
        fClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_clear);
                fNoResultText.setVisibility(View.GONE);
                // If a search has detached the watcher, this clears the text without scheduling an
                // autocomplete request.
                fSearchText.setText("");
                // Hidden explicitly because the watcher, which normally toggles the button, may be
                // detached.
                fClearButton.setVisibility(View.GONE);
                // Also creates the adapter if none exists yet, leaving an empty list.
                updateListView(Collections.<PlaceItem> emptyList());
            }
        });
    }

    // true 일 때만 자동완성 결과를 목록에 반영한다.
    // 검색을 실행하면 false, EditText 를 클릭하면 true 가 된다.
    private boolean bIsEditText;
    // 자동완성을 위한 Watcher
    private TextWatcher fAutoCompleteWatcher = new TextWatcher() {

        // A single shared instance, so removeCallbacks can cancel the pending request. Typing "a",
        // "b", "c" 50 ms apart sends only one request, for "abc", 100 ms after the last key.
        private Runnable fRunnable = new Runnable() {

            @Override
            public void run() {
                requestAutoComplete(fSearchText.getText().toString());
            }
        };

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Helper.HANDLER.removeCallbacks(fRunnable);
            // Each edit restarts the 100 ms delay, so a request is sent only after typing pauses.
            Helper.HANDLER.postDelayed(fRunnable, 100);

            if (s.toString().equals("")) {
                fClearButton.setVisibility(View.GONE);
            } else {
                fClearButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs for the search button, the IME search action, the initial text and a prediction that
     * has no place id, and replaces the list with full search results.
     */
    protected void requestSearchData(String searchText) {
        // Once a search is submitted, by any way, late autocomplete responses must not replace the
        // search results in the list.
        bIsEditText = false;
        // Detached before setText so that writing the query back into the field does not schedule
        // another autocomplete request.
        fSearchText.removeTextChangedListener(fAutoCompleteWatcher);
        // Puts the query into the field, for example a prediction's name when this call comes from
        // a cell tap.
        fSearchText.setText(searchText);
        fClearButton.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the results are visible.
        imm.hideSoftInputFromWindow(fSearchText.getWindowToken(), 0);

        Task.searchPlaces(new LatLng(fLatitude, fLongitude), searchText, new AsyncListener<List<PlaceResult>>() {

            @Override
            public void onResult(List<PlaceResult> result) {
                // 검색된 문자열이 유효할 때만 표시해야하기 때문에 체크
                if ( ! fSearchText.getText().toString().trim().isEmpty()) {
                    // The empty-result message is shown only while the field holds non-blank text.
                    if(result.size() == 0) {
                        fNoResultText.setVisibility(View.VISIBLE);
                    }
                    else {
                        fNoResultText.setVisibility(View.GONE);
                    }
                }
                else {
                    fNoResultText.setVisibility(View.GONE);
                }
                // The list is updated whatever the text, including with an empty result.
                updateListView(result);
            }

            @Override
            public void onError(final Exception exception) {
                // Network errors show a fixed message string, not the exception text.
                Helper.toast(getString(R.string.com_msg_netok));
            }
        });
    }

    /**
     * searchText is captured so the reply can be matched against the field: a reply for "ca" that
     * arrives after the user typed "caf" is discarded.
     */
    protected void requestAutoComplete(final String searchText) {
        Task.getAutoCompletePredictions(new LatLng(fLatitude, fLongitude), searchText, new AsyncListener<List<PlaceAutoCompleteResult>>() {

            @Override
            public void onResult(List<PlaceAutoCompleteResult> result) {
                // Runs before the staleness check, so even a discarded reply hides the
                // empty-result message.
                fNoResultText.setVisibility(View.GONE);

                // 마지막으로 입력된 텍스트에 대한 결과일 때만 목록을 갱신한다.
                String lastSearchText = fSearchText.getText().toString();
                if (lastSearchText.equals(searchText) && bIsEditText) {
                    updateListView(result);
                }
            }

            @Override
            public void onError(final Exception exception) {
                Helper.toast(exception);
            }
        });
    }

    /**
     * On the first call, data is set before setAdapter because getCount reads the list and would
     * fail on null; later calls only swap the list and notify.
     */
    private void updateListView(List<? extends PlaceItem> result) {
        if(fSearchPlaceAdapter == null) {
            fSearchPlaceAdapter = new SearchPlaceAdapter();
            fSearchPlaceAdapter.setData(result);
            fListView.setAdapter(fSearchPlaceAdapter);
        }

        fSearchPlaceAdapter.setData(result);
        fSearchPlaceAdapter.notifyDataSetChanged();
    }

    /**
     * Holds either search results (PlaceResult) or predictions (PlaceAutoCompleteResult), and the
     * click handler branches on the item type.
     */
    public class SearchPlaceAdapter extends BaseAdapter {
        private List<? extends PlaceItem> result;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PlaceItem item = getItem(position);
            // Recycled cells keep the listener attached when they were created; that listener
            // reads the item from the tag at click time, so a reused cell acts on its current
            // item.
            SearchPlaceListCell cell = (SearchPlaceListCell) convertView;
            if(cell == null) {
                cell = new SearchPlaceListCell(getApplicationContext());
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PlaceItem p = (PlaceItem) v.getTag();
                        if(p instanceof PlaceResult) {
                            Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_searchResult);
                            // 검색 결과의 경우 Intent 를 인자로 같이 넘겨주면 된다.
                            SearchPlaceActivity.this.setResult((PlaceResult) p);
                        }
                        else {
                            // Any item that is not a PlaceResult is handled as an autocomplete
                            // prediction.
                            PlaceAutoCompleteResult r = (PlaceAutoCompleteResult) v.getTag();
                            // place_id 를 가진 경우 id 에 대한 상세 정보를 요청 해서 가져온다.
                            if(r.hasPlaceId()) {
                                Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_autoResult);
                                // Fetches the full place for the prediction's id and returns it to
                                // the caller once it arrives.
                                Task.getPlaceById(r.getPlaceId(), new AsyncListener<PlaceResult>() {

                                    @Override
                                    public void onResult(PlaceResult result) {
                                        SearchPlaceActivity.this.setResult(result);
                                    }

                                    @Override
                                    public void onError(Exception exception) {
                                        Helper.toast(exception);
                                    }
                                });
                            }
                            // place_id 를 가지지 못한경우 자동완성에서 선택된 검색어로 검색을 요청한다.
                            else {
                                Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_autoQuery);
                                // A prediction without an id becomes a full search query, which
                                // also stops further autocomplete updates.
                                requestSearchData(r.getName().toString());
                            }
                        }
                    }
                });
            }
            // Re-set on every bind, because the shared click listener depends on the tag.
            cell.setTag(item);
            cell.setData(item);
            return cell;
        }

        public void setData(List<? extends PlaceItem> result) {
            this.result = result;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items carry no stable id here.
            return position;
        }

        @Override
        public PlaceItem getItem(int position) {
            return result.get(position);
        }

        @Override
        public int getCount() {
            return result.size();
        }

    }

    /***
     * 선택된 결과를 Intent 에 담아서 종료한다.
     * @param pr
     */
    private void setResult(PlaceResult pr) {
        Intent intent = new Intent();
        intent.putExtra("placeSearchText", pr.getName());
        intent.putExtra("placeSearchLat", pr.getLatLng().latitude);
        intent.putExtra("placeSearchLng", pr.getLatLng().longitude);
        // Calls Activity's setResult(int, Intent), not this one-argument method. The extras use
        // the same keys this activity reads on start, so the caller can pass them back in to
        // reopen the search.
        setResult(20007, intent);
        finish();
    }
}
