/*
 * Shows the stages of the route held by RutometroApplication as a list under origin and
 * destination titles, and closes at once if the application has no route. Tapping a stage opens
 * its stop wait times through DialogHelper. The favorite button opens a dialog that stores a Route
 * copy of the current route in the application and sets route.parsed, which keeps the button
 * disabled. The up button returns to RouteForm.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.route.GeoJsonRoute;
import app.route.MapMarker;
import app.route.Route;

public class RouteStages extends Activity {
	/**
	 * Id passed to showDialog by the favorite button and matched in onCreateDialog.
	 */
	static final int DIALOG_FAVORITE = 0;

	ImageButton upButton;

	ImageButton favoriteButton;
	TextView fromTitleView;
	TextView toTitleView;

	ListView stagesList;

	RutometroApplication app;
	GeoJsonRoute route;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_list_layout);
		upButton = (ImageButton) findViewById(R.id.routeList_upButton);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// With CLEAR_TOP, an existing RouteForm in the task is brought forward and the
				// activities above it, including this one, are finished instead of stacking a new
				// form on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(getBaseContext().getApplicationContext(), RouteForm.class);
				startActivity(intent);
			}
		});

		fromTitleView = (TextView) this.findViewById(R.id.routeList_from_title_text);
		toTitleView = (TextView) this.findViewById(R.id.routeList_to_title_text);

		favoriteButton = (ImageButton) this.findViewById(R.id.routeList_add_to_favorites);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_FAVORITE);
			}
		});

		// Recupera el application para obtener la informacion de la ruta
		app = (RutometroApplication) this.getApplicationContext();
		route = app.getRoute();
		// Everything below reads the route, so a null route ends the activity rather than showing
		// empty titles and list.
		if (route != null) {
			fromTitleView.setText(route.origin.toString());
			toTitleView.setText(route.destination.toString());

			// Si la ruta ya esta en favoritos, desactiva el boton de favoritos
			favoriteButton.setEnabled(!route.parsed);

			// The adapter and the click listener index the same route.stages list, so a click
			// position maps straight to the displayed stage.
			RouteStageAdapter adapter = new RouteStageAdapter(
					this, route.stages);

			stagesList = (ListView) this
					.findViewById(R.id.route_stages_list);
			stagesList.setAdapter(adapter);

			stagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					MapMarker stage = (MapMarker) route.stages.get(position);
					String stopId = stage.getAddress();
					String stopName = stage.getPost();
					String transportId = stage.getTransportType();
					String lineId = stage.getLine();
					// The wait-time dialog opens only when address, post and line are all
					// non-blank; the transport type is passed through unchecked and may be null.
					if (stopId != null && !stopId.trim().equals("") &&
						stopName != null && !stopName.trim().equals("") &&
						lineId != null && !lineId.trim().equals("")) {
						DialogHelper.openStopWaitTimes(v.getContext(),
							stopId, stopName, lineId, transportId);
						}
				}
			});
		} else {
			// No hay ruta, cierra la actividad
			finish();
		}
	}

	/**
	 * With the legacy showDialog mechanism this runs only the first time the id is shown and the
	 * dialog is then reused, so the prefilled name is set once and later openings keep whatever
	 * text was last left in the field.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Any id other than DIALOG_FAVORITE returns null.
		AlertDialog dialog = null;

		switch (id) {
		case DIALOG_FAVORITE:

			LayoutInflater inflater;

			View dialogLayout;
			inflater = getLayoutInflater();
			dialogLayout = inflater.inflate(R.layout.favorite_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			final EditText nameText = (EditText) dialogLayout
					.findViewById(R.id.name_text);
			// Default name is origin and destination joined by " -" and a line break, e.g. "Plaza
			// -\nEstación".
			nameText.setText(fromTitleView.getText() + " -\n"
					+ toTitleView.getText());
			nameText.setSelectAllOnFocus(true);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.favoriteRouteDialog_title));
			builder.setView(dialogLayout);
			builder.setPositiveButton(getString(R.string.formButton_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = nameText.getText().toString();
							// A blank or whitespace-only name falls back to the same default as
							// the prefilled text.
							if (name == null || name.trim().equals(""))
								name = fromTitleView.getText() + " -\n"
										+ toTitleView.getText();
							// The name is also written to the in-memory route, not only to the
							// saved copy.
							route.text = name;

							Route favoriteRoute = new Route(route.origin,
									route.destination, name,
									route.routeType, route.tags);
							app.addFavoriteRoute(favoriteRoute);
							// Same rule as in onCreate: once parsed is true the button stays
							// disabled for this route.
							route.parsed = true;
							favoriteButton.setEnabled(!route.parsed);
						}
					});
			builder.setNegativeButton(getString(R.string.formButton_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setCancelable(true);
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Builds one row per MapMarker with its icon plus optional action and data texts.
	 */
	class RouteStageAdapter extends ArrayAdapter {
		Activity activity;
		List stages;

		RouteStageAdapter(Activity activity, List<MapMarker> lista) {
			super(activity, R.layout.listitem_route_stage, lista);
			this.activity = activity;
			stages = lista;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A fresh row is inflated on every call, so removing views below changes only this
			// row.
			View item = inflater.inflate(R.layout.listitem_route_stage, null);

			ImageView stageIcon = (ImageView) item
					.findViewById(R.id.route_stage_icon);
			stageIcon.setImageResource(((MapMarker) stages.get(position))
					.getIconId());

			TextView stageAction = (TextView) item
					.findViewById(R.id.route_stage_action);
			// The action and data texts are taken as children of one LinearLayout; the cast fails
			// if the layout's parent type differs.
			ViewGroup layout = ((LinearLayout) stageAction.getParent());
			String action = ((MapMarker) stages.get(position)).getAction();
			// A blank action removes its TextView entirely, so a row with only data shows no empty
			// line; the text is rendered as HTML.
			if (action != null && !action.trim().equals(""))
				stageAction.setText(Html.fromHtml(action));
			else
				layout.removeView(stageAction);

			TextView stageData = (TextView) item
					.findViewById(R.id.route_stage_data);
			String data = ((MapMarker) stages.get(position)).getData();
			// Same rule for data: a null or blank value removes the view from the shared parent.
			if (data != null && !data.trim().equals(""))
				stageData.setText(Html.fromHtml(data));
			else
				layout.removeView(stageData);
			return (item);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}		
	}
}
