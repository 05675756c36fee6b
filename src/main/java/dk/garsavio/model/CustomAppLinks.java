/*
 * Holds a link's url and title plus a small numeric icon code, and turns that code into a drawable
 * resource id for display.
 */
package dk.garsavio.model;

import syvetec.Garsavio.R;

public class CustomAppLinks {

	String url = null;
	String title = null;
	Icon icon = null;
	int iconId;

	public CustomAppLinks(String url, String title, int iconId) {
		this.url = url;
		this.title = title;
		this.iconId = iconId;

	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Codes 1 to 10 map to drawables, and codes 6 and 10 give the same one. Code 7 uses a platform
	 * drawable. Any other code returns 0, meaning no resource.
	 */
	public int IconRef() {
		int resId=0;
		switch(iconId) {
		case 1:
			resId = R.drawable.home;
			break;
		case 2:
			resId = R.drawable.crm;
			break;
		case 3:
			resId = R.drawable.todo;
			break;
		case 4:
			resId = R.drawable.qr_code;
			break;
		case 5:
			resId = R.drawable.tidsregistrering;
			break;
		case 6:
			resId = R.drawable.persons;
			break;
		case 7:
			resId = android.R.drawable.sym_call_outgoing;
			break;
		case 8:
			// Tools icon
			resId = R.drawable.tools;
			break;
		case 9:
			resId = R.drawable.gui_prodplan;
			break;
		case 10:
			resId = R.drawable.persons;
			break;	
		default: 
			resId = 0;
		}
		return resId;
	}



	@Override
	public String toString() {
		return "CustomAppLinks [url=" + url + ", title=" + title + ", iconId="
				+ iconId + "]";
	}

}
