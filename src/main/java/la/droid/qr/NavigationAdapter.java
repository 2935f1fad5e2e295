/*
 * Drives an expandable navigation menu: it maps a list of group items and a map from each group to
 * its child items onto rows of an ExpandableListView, inflating a submenu, separator, footer or
 * header layout per row. The values from getMajor, getMinor and getRevision on each item are used
 * as string and drawable resource ids, with getMajor values -2 and -3 marking separator and footer
 * rows. While rows are rendered, the view of the position last given to setSelectedPosition is
 * stored in selectedView. The footer's icons open social links or a share chooser and log each tap
 * to analytics.
 */
package la.droid.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;

import la.droid.qr.menu.Version;
import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.Util;

public class NavigationAdapter extends android.widget.BaseExpandableListAdapter {
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}


	// view seleccionado actual
	public View	selectedView	= null;

	private int	selectedGroup	= 0;
	/**
	 * A value of -1 means the group row itself is selected rather than one of its children.
	 */
	private int	selectedChild	= -1;

	// Objectos en vista
	private Activity							activity;
	private List<Version>						groups;
	private HashMap<Version, List<Version>>	childrenMap;
	private ExpandableListView					listView;

	protected FirebaseAnalytics	analytics;
	private LayoutInflater		inflater;

	// Constructor
	public NavigationAdapter(Activity activity, List<Version> groups, HashMap<Version, List<Version>> childrenMap, ExpandableListView listView) {
		this.activity = activity;
		this.groups = groups;
		this.childrenMap = childrenMap;
		this.listView = listView;

		this.analytics = FirebaseAnalytics.getInstance(activity);

		LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.inflater = vi;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Looks up the group item first and then indexes its child list. Unlike getChildrenCount,
		// there is no null check on the child list.
		Version version = childrenMap.get(groups.get(groupPosition)).get(childPosition);
		return version;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Derived from the two positions, for example group 2, child 4 gives 3 * 100 + 5 = 305.
		// Offsetting the child by one keeps it clear of the group id 300.
		return (groupPosition + 1) * 100 + childPosition + 1;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		Version version = (Version) getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.navigation_submenu, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.submenu);
		// The item's getMajor value is passed to setText as a string resource id, and getMinor to
		// setImageResource below.
		title.setText(version.getMajor());

		ImageView iv = (ImageView) convertView.findViewById(R.id.img_submenu);
		// A getMinor value that does not resolve to a drawable is swallowed, so the row keeps
		// whatever image it had, including one left over from a recycled view.
		try {
			iv.setImageResource(version.getMinor());
		} catch (Exception e) {
			// ignorar iconos no validos
		}
		;

		if (groupPosition == this.selectedGroup && childPosition == this.selectedChild) {
			this.selectedView = convertView;
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Version> groupChilds = childrenMap.get(groups.get(groupPosition));
		// Groups with no entry in childrenMap count as having zero children, which also hides
		// their expand indicator in getGroupView.
		if (groupChilds != null) {
			return groupChilds.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		Version version = groups.get(groupPosition);
		return version;
	}

	@Override
	public int getGroupCount() {
		groups.size();

		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are multiples of 100, for example position 0 gives 100.
		return (groupPosition + 1) * 100;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		Version version = (Version) getGroup(groupPosition);
		// Separator and footer rows are always inflated fresh and never reuse convertView, so each
		// footer render also attaches new click listeners.
		if (version.getMajor() == -2) {
			convertView = this.inflater.inflate(R.layout.navigation_separator, null);
		} else if (version.getMajor() == -3) {
			convertView = this.inflater.inflate(R.layout.navigation_footer, null);

			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.img_facebook: {
						// Set only when the installed app is found, enabled and has a positive
						// version code. Every other outcome, including the exception thrown for a
						// missing package, falls through to the browser intent.
						boolean abierto = false;

						// Primero intentar abrir con faceboook instalado
						try {
							PackageManager pm = activity.getPackageManager();
							ApplicationInfo ai = pm.getApplicationInfo("com.facebook.katana", 0);

							int versionCode = pm.getPackageInfo("com.facebook.katana", 0).versionCode;
							if (ai.enabled && versionCode > 0) {
								// The version-code threshold decides which of the two app URI
								// forms is sent.
								if (versionCode >= 3002850) {
									// Abrir via API
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage"));
									activity.startActivity(intent);
								} else {
									// Older versions of fb app
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890"));
									activity.startActivity(intent);
								}
								abierto = true;
							}
						} catch (Exception e) {}

						// abrir en el navegador como fallback
						if (!abierto) {
							try {
								Intent facebook = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
								activity.startActivity(facebook);
							} catch (Exception e) {
								// Reached only if no activity can handle the browser intent.
								Util.showUrl(activity, "https://www.facebook.com/examplepage");
							}
						}
						// Logged whether or not any intent succeeded, and the same holds for the
						// other two footer actions.
						analytics.logEvent("qr_social_foot", BundleUtil.bundleWith("qr_action", "facebook"));
						break;
					}
					case R.id.img_twitter:
						try {
							Intent twitter = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://twitter.com/examplehandle"));
							activity.startActivity(twitter);
						} catch (Exception e) {}

						analytics.logEvent("qr_social_foot", BundleUtil.bundleWith("qr_action", "twitter"));
						break;
					case R.id.img_share:
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
						sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_compartir));
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
						sendIntent.setType("text/plain");
						activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.opciones_compartir)));
						analytics.logEvent("qr_social_foot", BundleUtil.bundleWith("qr_action", "share"));
						break;

					default:
						break;
					}
				}
			};

			convertView.findViewById(R.id.img_share).setOnClickListener(clickListener);
			convertView.findViewById(R.id.img_facebook).setOnClickListener(clickListener);
			convertView.findViewById(R.id.img_twitter).setOnClickListener(clickListener);
		} else {

			// A recycled view is reused only if it has a submenu text view, so a recycled
			// separator or footer is replaced by a header layout.
			if (convertView == null || convertView.findViewById(R.id.submenu) == null) {
				// probar layouts alternativos si el inflado falla
				try {
					convertView = this.inflater.inflate(R.layout.navigation_listheader, null);
				} catch (Exception e) {
					try {
						convertView = this.inflater.inflate(R.layout.navigation_listheader_2, null);
					} catch (Exception e2) {
						try {
							convertView = this.inflater.inflate(R.layout.navigation_listheader_3, null);
						} catch (Exception e3) {
							return null;
						}
					}
				}
			}

			TextView title = (TextView) convertView.findViewById(R.id.submenu);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iconimage);
			TextView subtitle = (TextView) convertView.findViewById(R.id.submenu_subtitle);

			title.setText(version.getMajor());
			try {
				iv.setImageResource(version.getMinor());
			} catch (Exception e) {
				// ignorar iconos no validos
			}
			// A getRevision value of -1 hides the subtitle; any other value is shown as a string
			// resource id.
			if (version.getRevision() == -1) {
				subtitle.setVisibility(View.GONE);
			} else {
				subtitle.setText(version.getRevision());
				subtitle.setVisibility(View.VISIBLE);
			}

			ImageView expandIndicator = (ImageView) convertView.findViewById(R.id.expand_indicator);

			int cCount = getChildrenCount(groupPosition);
			if (cCount > 0) {
				expandIndicator.setVisibility(View.VISIBLE);
			} else {
				expandIndicator.setVisibility(View.INVISIBLE);
			}

			// A group row counts as selected only while selectedChild is -1.
			if (groupPosition == this.selectedGroup && -1 == this.selectedChild) {
				this.selectedView = convertView;
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from positions rather than from the items, so the list is told not to treat
		// them as stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Clears selectedView so that it is filled again by the next render of the newly selected row.
	 */
	public void setSelectedPosition(int groupPosition, int childPosition) {
		this.selectedGroup = groupPosition;
		this.selectedChild = childPosition;
		this.selectedView = null;
	}
}
