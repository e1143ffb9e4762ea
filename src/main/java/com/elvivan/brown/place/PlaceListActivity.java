/*
 * Shows the current group's places in a two-column grid and keeps it in step with the shared Model
 * through a listener that is registered only while the activity is resumed. On resume and on every
 * places change, it rebuilds the adapter's backing list: an invite cell first, then the places,
 * then an empty filler cell when the count is odd. Adding a place starts NewPlaceActivity for a
 * result. On the expected result code the activity asks for a place refresh and keeps the returned
 * id, so the next places change can offer to open that place's alarm tab.
 */
package com.elvivan.brown.place;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.DividerItemDecoration;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.place.view.PlaceListCell;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.linecorp.inhouse.linewru.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceListActivity extends BaseActivity implements ModelChangeListener {
	public static final Model MODEL = Model.getInstance();
	public static final Brown BROWN = Brown.getInstance();

	private RecyclerView fRecyclerView;
	private List<Place> fPlaceList = new ArrayList<Place>();
	
	/**
	 * Id of a just-created place still waiting for its alert; -1 means none. It is set in
	 * onActivityResult and is consumed and reset in onModelChanged once the refreshed places
	 * arrive, so the alert shows at most once per creation.
	 */
	private long fNewPlaceId = -1L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_list_activity);

		setView();
		addEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_placeList);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so model changes only redraw the list
		// while the activity is in the foreground.
		MODEL.addListener(this);
		
		if (MODEL.getCurrentPlaces() == null){
			showProgressLayer();
		}
		loadListView();
	}

	@Override
	public void onPause() {
		super.onPause();
		MODEL.removeListener(this);
	}

	@Override
	public void onModelChanged(Model model) {
		// Other model changes are ignored. The list is reloaded before the alert so the new place
		// is already on screen behind the dialog.
		if (model.hasPlacesChanged()) {
			loadListView();
			hideProgressLayer();
			if( fNewPlaceId != -1L ){
				openNewPlaceAlert( fNewPlaceId );
				fNewPlaceId = -1L;
			}
		}
	}

	private void setView() {
		fRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		fRecyclerView.setHasFixedSize(true);
		// GridLayoutManager is a LinearLayoutManager subclass; 2 is the span count, giving two
		// cells per row.
		LinearLayoutManager glm = new GridLayoutManager(this, 2);
		glm.setOrientation(LinearLayoutManager.VERTICAL);
		fRecyclerView.setLayoutManager(glm);
		fRecyclerView.setAdapter( new RecyclerView.Adapter<PlaceListItemViewHolder>() {
			@Override
			public PlaceListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
				return new PlaceListItemViewHolder(new PlaceListCell(getApplicationContext()));
			}			
			@Override
			public void onBindViewHolder(PlaceListItemViewHolder viewHolder, final int position) {
				// fPlaceList is replaced as a whole in loadListView and is followed by
				// notifyDataSetChanged, so positions here always index the current list.
				Place place = fPlaceList.get(position);
				PlaceListCell itemView = (PlaceListCell)(viewHolder.getItemView());
				// The tag carries the bound Place to the view holder's click listener, which
				// decides from its id what a tap does.
				itemView.setTag(place);
				itemView.setData(place);
			}
			@Override
			public int getItemCount() {
				return fPlaceList.size();
			}
		} );
		fRecyclerView.addItemDecoration(new DividerItemDecoration());
	}
	
	private void loadListView() {
		List<Place> places = MODEL.getCurrentPlaces();
		// A null list means places are not loaded yet, so both containers are hidden and only the
		// progress layer is visible.
		if (places == null) {
			findViewById(R.id.no_place_container).setVisibility(View.GONE);
			findViewById(R.id.place_container).setVisibility(View.GONE);
			showProgressLayer();
		} else if (places.size() == 0) {
			findViewById(R.id.no_place_container).setVisibility(View.VISIBLE);
			findViewById(R.id.place_container).setVisibility(View.GONE);
			hideProgressLayer();
		} else {
			findViewById(R.id.no_place_container).setVisibility(View.GONE);
			findViewById(R.id.place_container).setVisibility(View.VISIBLE);

			// A fresh list is built and swapped in afterwards, rather than editing the list the
			// adapter is reading.
			List<Place> placeList = new ArrayList<Place>();
			
			// 장소 추가 버튼 넣기.
			Place fakePlaceForInviteCell = new Place();
			fakePlaceForInviteCell.setPlaceId(PlaceListCell.INVITE_PLACE_CELL_CODE);
			placeList.add(fakePlaceForInviteCell);

			// 장소 넣기.
			if (places != null && places.size() > 0) {
				placeList.addAll(places);
			}
			
			// 빈 장소 넣기. - 장소 길이가 짝수개이고, 장소 추가 버튼 넣었을때 홀수개가 된다면 빈 장소 <placeList.size() % 2 == 0>로 만들기 위함.
			if(placeList.size() % 2 == 1) {
				// For example, 3 places plus the invite cell make 4, so no filler is added. 4
				// places plus the invite cell make 5, so a filler brings the grid to 6 cells in
				// three full rows.
				Place fakePlaceForLastCell = new Place();
				fakePlaceForLastCell.setPlaceId(PlaceListCell.EMPTY_PLACE_CELL_CODE);
				placeList.add(fakePlaceForLastCell);
			}
			
			fPlaceList = placeList;
			
			fRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void addEvent() {
		super.addEvent();

		findViewById(R.id.add_place).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Helper.gaClick(R.string.ga_cat_placeList, R.string.ga_lbl_newPlaceButton);
				addNewPlace();
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 20004 is the request code sent by addNewPlace. A missing "placeId" extra yields -1, the
		// no-pending value, so no alert follows.
		if (requestCode==20004 && resultCode== 20005 ) {
			showProgressLayer();
			Helper.BROWN.updateCurrentPlaces(MODEL.getCurrentGroupId());
			fNewPlaceId = data.getLongExtra("placeId", -1);
		}
	}

	private void addNewPlace(){
		List<Place> places = MODEL.getCurrentPlaces();
		// The 50-place limit is checked against the loaded list only; if places are not loaded
		// yet, the user may proceed.
		if(places != null && places.size() >= 50){
			Helper.toast(getString(R.string.pla_add_limit));
		}else{
			Intent intent = new Intent();
			intent.setClass(this, NewPlaceActivity.class);
			startActivityForResult(intent, 20004);
		}
	}
	
	private void openNewPlaceAlert( final long placeId ){
		Helper.gaShow(R.string.ga_cat_placeListNotifyDialog, 0);
		Helper.confirm(this, this.getString(R.string.com_add_ok), this.getString(R.string.pla_noti_set), this.getString(R.string.com_btn_setnoti), this.getString(R.string.com_btn_later), new ConfirmListener(){
			@Override
			public void onConfirm() {
				Helper.gaClick(R.string.ga_cat_placeListNotifyDialog, R.string.ga_lbl_goNotifyTab);
				// Passing true asks PlaceDetailActivity to open on its alarm setting tab.
				openPlaceDetail(placeId, true);
			}
			@Override
			public void onCancel() {
				Helper.gaClick(R.string.ga_cat_placeListNotifyDialog, R.string.ga_lbl_cancel);
				super.onCancel();
			}
		});
	}
	
	private void openPlaceDetail( long placeId, boolean openAlarmSettingTab ){
		Intent intent = new Intent();
		intent.setClass(this, PlaceDetailActivity.class);
		intent.putExtra("placeId", placeId);
		intent.putExtra("placeOpenAlarmTab", openAlarmSettingTab);
		startActivity(intent);
	}
	
	/**
	 * Holds one grid cell. Its click listener is attached once per holder and reads the Place from
	 * the view's tag at click time, so a recycled holder acts on whatever place was bound last.
	 */
	public final class PlaceListItemViewHolder extends RecyclerView.ViewHolder {
		private View fItemView;
		
		public PlaceListItemViewHolder(final View itemView) {
			super(itemView);
			fItemView = itemView;
			fItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Place place = (Place)(view.getTag());
					// The invite cell behaves like the add button, the filler cell does nothing,
					// and any other id opens that place's detail screen.
					if(place.getPlaceId().longValue() == PlaceListCell.INVITE_PLACE_CELL_CODE) {
						Helper.gaClick(R.string.ga_cat_placeList, R.string.ga_lbl_newPlaceItem);
						addNewPlace();
					} else if(place.getPlaceId().longValue() != PlaceListCell.EMPTY_PLACE_CELL_CODE) {
						Helper.gaClick(R.string.ga_cat_placeList, R.string.ga_lbl_place);
						openPlaceDetail(place.getPlaceId(), false);
					}
				}
			});
		}

		public View getItemView() {
			return fItemView;
		}
	}
}
