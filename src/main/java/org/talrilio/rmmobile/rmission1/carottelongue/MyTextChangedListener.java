/*
 * Reacts to edits in one cell of the core-length grid: the typed number is stored into the field
 * of the current Carotte that colName selects, the cell is recoloured, the core is recalculated
 * against the whole list, and the other cells of the same column are refreshed before the schema
 * viewport is redrawn. A negative calculation result raises a red toast. Sibling cells are
 * rewritten with their own watcher detached, so the programmatic setText does not re-enter
 * onTextChanged and loop.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.graphics.Color;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.talrilio.rmmobile.data.Carotte;

/*
 * Textchanged listener executed when notification from editlengths
 */
public class MyTextChangedListener implements TextWatcher {
	private Carotte carcour;
	/**
	 * Index of this column, used both in lEdit and in every per-column list of
	 * CarotteLongueActivity.instance.
	 */
	private int col;
	private int color; // couleur du fond pour indiquer le champ modifie
	private List<Carotte> lCarottes;
	private List<EditText> lEdit;
	/**
	 * Selects both the setter applied in onTextChanged and the cell that majGrid leaves untouched.
	 */
	private String colName;
	private static final String TAG = "MyTextChangedListener";
	
	public MyTextChangedListener(List<Carotte> lCarottes, List<EditText> leditCar, Carotte carcour, int col, int idxCar, String colName, int color) {
		this.lCarottes = lCarottes;
		this.lEdit = leditCar;
		this.carcour = carcour;
		this.col = col;
		this.colName = colName; 
		this.color = color;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty or non-numeric text yields RootParams.VAL_NUL; only the water case below turns
		// that into 0, the other cases store it unchanged.
		float d = parseFloat(s.toString());
		/* assigne la valeur saisie dans le champ modifie */
			switch (colName) {
			case "carLFinal":
				carcour.setCarLCap2Cap(d);
				break;
			case "carLWater":
				// A cleared water field becomes 0 rather than the VAL_NUL marker.
				if (d <= RootParams.VAL_NUL) carcour.setCarLWater(0f);
				else carcour.setCarLWater(d);
				break;
			case "carLSedi":
				carcour.setCarLSedi(d);
				break;
			case "carShift":
				carcour.setCarShift(d);
				break;
			case "carLLostBottom":
				carcour.setCarLLostBottom(d);
				break;
				
			}
	
		/* indique le champ modifie par changement de couleur */
		lEdit.get(col).setBackgroundColor(color);		
		/* execute le calcul de la carotte courante */
		float ret = carcour.calcRunVars(lCarottes, colName);
		/* met a jour les autres champs calcule de la grid */
		majGrid(col);

		if (ret < 0) { // la somme (water, sedi ...) de la carotte plus grande que sa taille
			// message Toast a l'utilisateur
			Toast toast = Toast.makeText(CarotteLongueActivity.instance, 
					"ERROR : Sum (water + sedi + lost bottom) greater than liner", Toast.LENGTH_LONG); 
			// Restyles the default toast message view larger and in red, then places the toast at
			// the top centre, shifted 50 px horizontally.
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			v.setTextColor(Color.RED);
			v.setTextSize(18);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 50, 0);
			toast.show();
		 }
		// The viewport is redrawn after every edit, whether or not the sum check failed.
		SchemaCarottage.instance.majViewport();

	}

	  @Override
      public void afterTextChanged(Editable s)
        {
        }
	  
	  /* renvoie -100000 si le texte n'est pas un nombre */
	  private float parseFloat(String txt) {
		  float retval = RootParams.VAL_NUL;
		  try {
			  // Replacing the comma lets "12,5" parse as 12.5, which also accepts text written by
			  // a "%.1f" format in a comma locale.
			  retval =  Float.parseFloat( txt.toString().replace(",", "."));
		  } catch (NumberFormatException e) {
			  retval =  RootParams.VAL_NUL;
		  }
		  return retval;
	  }
	  
	  
	/* met a jour les champs calcules de la grid sans declencher leurs listeners */
	private void majGrid(int col) {
		MyEditText ed;
		MyTextChangedListener etl;
		TextView tv;
		
		// Each block skips the cell being edited, whose text is already the user's, and skips
		// values not above VAL_NUL, so unset values leave the cell text as it is.
		if (! colName.equalsIgnoreCase("carShift") && carcour.getCarShift() > RootParams.VAL_NUL) {
			ed = (MyEditText) CarotteLongueActivity.instance.leditShift.get(col);
			etl = ed.getTextWatcher();
			// setText would otherwise notify this cell's watcher, which would call calcRunVars and
			// majGrid again for that column.
			ed.removeTextChangedListener(etl);
			// Uses the default locale and one decimal, so 12.34 shows as "12.3" or "12,3".
			ed.setText(String.format("%.1f",carcour.getCarShift()));
			ed.addTextChangedListener(etl);
		}
		
		// Water is written back only when getCarRun() is 1.
		if (! colName.equalsIgnoreCase("carLWater") && carcour.getCarLWater() > RootParams.VAL_NUL && carcour.getCarRun() == 1) {
			ed = (MyEditText) CarotteLongueActivity.instance.leditLWater.get(col);
			etl = ed.getTextWatcher();
			ed.removeTextChangedListener(etl);
			ed.setText(String.format("%.1f",carcour.getCarLWater()));
			ed.addTextChangedListener(etl);
		}
		
		if (! colName.equalsIgnoreCase("carLSedi") && carcour.getCarLSedi() > RootParams.VAL_NUL) {
			ed = (MyEditText) CarotteLongueActivity.instance.leditLSedi.get(col);
			etl = ed.getTextWatcher();
			ed.removeTextChangedListener(etl);
			ed.setText(String.format("%.1f",carcour.getCarLSedi()));
			ed.addTextChangedListener(etl);
		}
		
		if (! colName.equalsIgnoreCase("carLFinal") && carcour.getCarLCap2Cap() > RootParams.VAL_NUL) {
			ed = (MyEditText) CarotteLongueActivity.instance.leditLCap2Cap.get(col);
			etl = ed.getTextWatcher();
			ed.removeTextChangedListener(etl);
			ed.setText(String.format("%.1f",carcour.getCarLCap2Cap()));
			ed.addTextChangedListener(etl);
		}
		
		if (! colName.equalsIgnoreCase("carLLostBottom") && carcour.getCarLLostBottom() > RootParams.VAL_NUL) {
			ed = (MyEditText) CarotteLongueActivity.instance.leditLLostBottom.get(col);
			etl = ed.getTextWatcher();
			ed.removeTextChangedListener(etl);
			ed.setText(String.format("%.1f",carcour.getCarLLostBottom()));
			ed.addTextChangedListener(etl);
		}
				
		// These result cells are plain TextViews with no watcher attached here, so they are set
		// directly.
		if (carcour.getCarSuggestedShift() > RootParams.VAL_NUL ) {
			tv = CarotteLongueActivity.instance.ltxtSuggestedShift.get(col);
			tv.setText(String.format("%.1f",carcour.getCarSuggestedShift()));
		}
		if (carcour.getCarZTopSedi() > RootParams.VAL_NUL ) {
			tv = CarotteLongueActivity.instance.ltxtZTopSedi.get(col);
			tv.setText(String.format("%.1f",carcour.getCarZTopSedi()));
		}
		if (carcour.getCarZBottomSedi() > RootParams.VAL_NUL ) {
			tv = CarotteLongueActivity.instance.ltxtZBottomSedi.get(col);
			tv.setText(String.format("%.1f",carcour.getCarZBottomSedi()));
		}
		if (carcour.getCarZBottomLiner() > RootParams.VAL_NUL ) {
			tv = CarotteLongueActivity.instance.ltxtZBottomLiner.get(col);
			tv.setText(String.format("%.1f",carcour.getCarZBottomLiner()));
		}
		if (carcour.getCarZBottomRun() > RootParams.VAL_NUL ) {
			tv = CarotteLongueActivity.instance.ltxtZBottomRun.get(col);
			tv.setText(String.format("%.1f",carcour.getCarZBottomRun()));
		}
		if (carcour.getCarZPiston() > RootParams.VAL_NUL ) {
			tv = CarotteLongueActivity.instance.ltxtZPiston.get(col);
			tv.setText(String.format("%.1f",carcour.getCarZPiston()));
		}
	}
}
