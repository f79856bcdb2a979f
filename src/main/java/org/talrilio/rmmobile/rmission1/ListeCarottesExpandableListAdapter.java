/*
 * Feeds an ExpandableListView with groups of Carotte objects. Each header string in listDataHeader
 * is a key into listDataCarottesChild, and the list under that key supplies the group's children.
 * getGroupView sums up a group from its children, and the first child decides whether the group is
 * shown as a single CAR entry or as a set of pilots and runs. getChildView shows one Carotte's
 * name, section lengths and diameter. Group positions also index the edit and goto listener lists,
 * so those lists must stay aligned with the headers.
 */
package org.talrilio.rmmobile.rmission1;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.rmv1.R;

public class ListeCarottesExpandableListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "DecoupCarExpandListAdap";
	private static final int[] EMPTY_STATE_SET = new int[]{};
	private static final int[] GROUP_EXPANDED_STATE_SET = new int[]{android.R.attr.state_expanded};

	/**
	 * Indicator drawable states, picked by index: 0 (empty set) for a collapsed group and 1
	 * (state_expanded) for an expanded one, so a state-list drawable can swap its image.
	 */
	private static final int[][] GROUP_STATE_SETS = new int[][]{
			EMPTY_STATE_SET,
			GROUP_EXPANDED_STATE_SET
	};

	private Context context;
	private List<String> listDataHeader;
	/**
	 * Keyed by the header strings. Every header needs a non-null list here, or getChild and
	 * getChildrenCount throw a NullPointerException when they call a method on the missing list.
	 */
	private HashMap<String, List<Carotte>> listDataCarottesChild;

	private List<View.OnClickListener> listSectionListener;
	/**
	 * One listener per group, read by group position in getGroupView, so each list needs at least
	 * as many entries as there are headers.
	 */
	private List<View.OnClickListener> listEditListener;
	private List<View.OnClickListener> listGotoListener;

	public ListeCarottesExpandableListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<Carotte>> listChildData,
			List<View.OnClickListener> listSectionListener,
			List<View.OnClickListener> listEditListener,
			List<View.OnClickListener> listGotoListener) {
		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataCarottesChild = listChildData;
		this.listSectionListener = listSectionListener;
		this.listEditListener = listEditListener;
		this.listGotoListener = listGotoListener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Two-step lookup: the group position picks the header, and the header picks the child
		// list in the map.
		return this.listDataCarottesChild.get(this.listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions double as ids, which matches hasStableIds returning false, since an id changes
		// whenever items shift.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		Carotte carotte = (Carotte) getChild(groupPosition, childPosition);

		// Views are recycled: a layout is inflated only when no old row is handed back, so every
		// field below must be reset on each call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.widget_expandable_list_detail, null);
		}

		TextView txtNomcar = (TextView) convertView
				.findViewById(R.id.txtExpListDetailNomCar);
		TextView txtSections = (TextView) convertView
				.findViewById(R.id.txtExpListDetailSections);

		// Both branches set the typeface and both icons, because a recycled row keeps whatever the
		// Carotte it last showed left there.
		if (carotte.isAborted()) {
			txtSections.setTypeface(null, Typeface.ITALIC);
			txtNomcar.setTypeface(null, Typeface.ITALIC);
			convertView.findViewById(R.id.imgExpListchildImage).setVisibility(View.GONE);
			convertView.findViewById(R.id.imgExpListchildImageNoire).setVisibility(View.VISIBLE);
		} else {
			txtSections.setTypeface(null, Typeface.NORMAL);
			txtNomcar.setTypeface(null, Typeface.NORMAL);
			convertView.findViewById(R.id.imgExpListchildImage).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.imgExpListchildImageNoire).setVisibility(View.GONE);
		}

		txtNomcar.setText(carotte.getNomCarotte());
		String strSections = "";
		// Without sections, a length of 120.0 shows as "120 cm", a zero or negative length as "-
		// cm", and an aborted carotte as "failed".
		if (!carotte.hasSections()) {
			if (!carotte.isAborted())
				strSections = (carotte.getCarLCap2Cap() > 0 ? String.format("%.0f", carotte.getCarLCap2Cap()) : "-") + " cm";
			else
				strSections = "failed";
		} else {
			String snom = "";
			for (int i = 0; i < carotte.getlSections().size(); i++)
				snom = snom + carotte.getlSections().get(i).getCarSection() + ":"
						+ String.format("%.0f", carotte.getlSections().get(i).getCarLCap2Cap()) + " cm,  ";
			// Example: sections A of 50.0 and B of 30.4 build "A:50 cm,  B:30 cm,  "; trim drops
			// the trailing spaces and the regex turns the last comma into a period, giving "A:50
			// cm,  B:30 cm.".
			strSections += snom.trim().replaceAll(",$", ".");
		}
		txtSections.setText(strSections.trim());

		TextView txtDiametre = (TextView) convertView
				.findViewById(R.id.txtExpListDetailDiametre);

		// A diameter is shown only when a carottier is set and the diameter is strictly positive.
		// "%3.0f" pads to width 3, so a diameter of 80 shows as "Ø 80".
		if (carotte.getCarottier() == null || !(carotte.getDiametre() > 0))
			txtDiametre.setText("Ø ");
		else
			txtDiametre.setText("Ø" + String.format("%3.0f", carotte.getDiametre()));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.listDataCarottesChild.get(this.listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.widget_exp_list_group, null);
		}

		// The group's look is taken from its first child, so every group must have at least one
		// child or this lookup fails.
		Carotte carotte = (Carotte) getChild(groupPosition, 0);

		View indView = convertView.findViewById(R.id.imgExpListIndicator);
		if (indView != null) {
			ImageView indicator = (ImageView) indView;
			// A failed single CAR has nothing to expand, so its indicator is hidden. INVISIBLE,
			// unlike GONE, keeps the row layout in place.
			if (carotte.getCarType() == DataType.CAR && carotte.isAborted()) {
				indicator.setVisibility(View.INVISIBLE);
			} else {
				indicator.setVisibility(View.VISIBLE);
				int stateSetIndex = (isExpanded ? 1 : 0);
				Drawable drawable = indicator.getDrawable();
				drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
			}
		}

		String headerTitle = (String) getGroup(groupPosition);
		final TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.txtExpListGroupNom);
		final TextView lblListNbRuns = (TextView) convertView
				.findViewById(R.id.txtExpListGroupNbRuns);
		if (carotte.getCarType() == DataType.CAR && carotte.isAborted()) {
			lblListHeader.setTypeface(null, Typeface.ITALIC);
			lblListNbRuns.setTypeface(null, Typeface.ITALIC);
		} else {
			lblListHeader.setTypeface(null, Typeface.NORMAL);
			lblListNbRuns.setTypeface(null, Typeface.NORMAL);
		}
		lblListHeader.setText(headerTitle);

		int secs = 0;
		// A single CAR that ran counts its own sections, or 1 if it has none. Otherwise only
		// non-aborted children count. Example: a RUN with 3 sections, a PIL without sections and
		// an aborted RUN give 3 + 1 = 4.
		if (carotte.getCarType() == DataType.CAR && !carotte.isAborted()) {
			if (carotte.hasSections())
				secs = carotte.getlSections().size();
			else
				secs = 1;
		} else {
			for (int i = 0; i < this.getChildrenCount(groupPosition); i++) {
				Carotte car = (Carotte) getChild(groupPosition, i);
				if (!car.isAborted()) {
					if (car.hasSections())
						secs += car.getlSections().size();
					else
						secs++;
				}
			}
		}
		TextView lblSection = (TextView) convertView
				.findViewById(R.id.txtExpListGroupSections);
		// 0 gives an empty label, 1 gives "1 section" and 4 gives "4 sections".
		lblSection.setText(secs == 0 ? "" : (secs > 1 ? secs + " sections" : secs + " section"));

		if (carotte.getCarType() == DataType.CAR && !carotte.isAborted()) {
			lblListNbRuns.setText("single run");
		} else if (carotte.getCarType() == DataType.CAR && carotte.isAborted()) {
			lblListNbRuns.setText("failed run");
		} else {
			int pils = 0;
			int runs = 0;
			for (int i = 0; i < this.getChildrenCount(groupPosition); i++) {
				Carotte car = (Carotte) getChild(groupPosition, i);
				// Only non-aborted PIL and RUN children are counted. One of each gives "1 pilot /
				// 1 run"; zero also takes the singular form, as in "0 pilot / 0 run".
				pils += (car.getCarType() == DataType.PIL && !car.isAborted()) ? 1 : 0;
				runs += (car.getCarType() == DataType.RUN && !car.isAborted()) ? 1 : 0;
			}
			lblListNbRuns.setText(pils + (pils > 1 ? " pilots / " : " pilot / ")
					+ runs + (runs > 1 ? " runs" : " run"));
		}

		// bouton edit 
		Button edtButton = (Button) convertView.findViewById(R.id.btnWidExpListGroupEdit);
		// The listeners are set again on every call, so a recycled row never keeps the buttons of
		// the group it showed before.
		edtButton.setOnClickListener(this.listEditListener.get(groupPosition));
		Button gotoButton = (Button) convertView.findViewById(R.id.btnWidExpListGroupGoto);
		gotoButton.setOnClickListener(this.listGotoListener.get(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
