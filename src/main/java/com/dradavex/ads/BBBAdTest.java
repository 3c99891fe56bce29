/*
 * Builds an on-screen ad test overlay on top of the current activity's root decor view, cycling
 * through three screens that each replace the view held in the shared static grid field. The main
 * screen offers show and delete. The selection screen lists one button per TestPlacementInfo and
 * can dump network keys to logcat or flush reports. The inspect screen sends load and show
 * requests for one placement to BBBReporter and BBBMediator. The public response methods append to
 * the inspect screen's text log, and DestroyUI resets the shared state so createUIOverlay can
 * build the overlay again.
 */
package com.dradavex.ads;

import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BBBAdTest 
{
	/**
	 * Describes one placement the overlay can exercise: its name, used for button labels and
	 * mediator calls, and the network names shown in the inspect log.
	 */
	public static class TestPlacementInfo
	{
		public String name;
		public ArrayList<String> networks;
		public TestPlacementInfo(String name_, ArrayList<String> networks_)
		{
			this.name = name_;
			this.networks = networks_;
		}
	}

	private static final String LOG_TAG = "BBBAdTest";
	
	private static ViewGroup parentView = null;
	private static LinearLayout grid;
	/**
	 * Number of placement buttons per row; at 1, each placement gets its own centered row.
	 */
	private static final int gridWidth = 1;
	/**
	 * Largest number of characters kept visible at each end of a key printed by getCensoredKey.
	 */
	private static final int uncensoredKeyDigits = 4;
	/**
	 * Points at the inspect screen's log view while it is showing and is null otherwise, so
	 * response callbacks write only to a live inspect screen.
	 */
	private static TextView textLog;
	/**
	 * Holds the wrappers for the current selection screen's buttons; cleared before each rebuild.
	 */
	private static List<PlacementButton> placementButtons = new ArrayList<PlacementButton>();

	private static List<TestPlacementInfo> testPlacements = new ArrayList<TestPlacementInfo>();
	private static TestPlacementInfo currentPlacement = null;
	private static boolean testModeActive = false;

	
	/**
	 * Labels an inflated button with its placement's name and makes a click open the inspect
	 * screen for that placement.
	 */
	private static class PlacementButton
	{
		private TestPlacementInfo placement;
		public PlacementButton(Button b, TestPlacementInfo p) 
		{
			placement = p;
			b.setText(placement.name);
			b.setOnClickListener(new Button.OnClickListener() 
			{
		        public void onClick(View v) 
		        {
		        	createPlacementInspectGUI(placement);
		        }
		    });
		}
	}

	/**
	 * The placement list is replaced on every call, but the main screen is built only when grid is
	 * null. When called off the UI thread, grid is assigned only once the posted runnable runs.
	 */
	static public void createUIOverlay(List<TestPlacementInfo> placements)
	{
		testPlacements = placements;

		if (grid == null)
		{
			createMainGUI();
			testModeActive = true;
		}
	}

	static public boolean isActive()
	{
		return testModeActive;
	}

	private static void createMainGUI()
	{
		if (grid != null)
		{
			// Detaches the previous screen before a new one is inflated into the same grid slot.
			parentView.removeView(grid);
		}
		
		if (parentView == null)
		{
    		// The root view is resolved once and cached until DestroyUI clears it.
    		parentView = (ViewGroup)BBBAds.getActivity().getWindow().getDecorView().getRootView();
		}

		// Clearing the placement and log view stops response callbacks from writing into an
		// inspect screen that is no longer shown.
		currentPlacement = null;
		textLog = null;
		
		BBBAds.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				LayoutInflater inflater = LayoutInflater.from(BBBAds.getActivity());
				// Inflated with attachToRoot false, so the parent supplies layout params; the view
				// is attached only at the end, after its handlers are wired.
				grid = (LinearLayout)inflater.inflate(getResId("adtestmain", "layout"), parentView, false);
				
				// Set show button event
				Button showButton = (Button)grid.findViewById(getResId("ad_test_show", "id"));
				showButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
			        	createPlacementSelectGUI();
			        }
			    });

				// Set delete button event
				Button deleteButton = (Button)grid.findViewById(getResId("ad_test_delete", "id"));
				deleteButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
			        	DestroyUI();
			        }
			    });
				
				parentView.addView(grid);
			}
		});
	}
	
	private static void createPlacementSelectGUI()
	{
		if (grid != null)
		{
			parentView.removeView(grid);
		}
		
		currentPlacement = null;
		textLog = null;
		
		BBBAds.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				LayoutInflater inflater = LayoutInflater.from(BBBAds.getActivity());
				grid = (LinearLayout)inflater.inflate(getResId("adtestplacements", "layout"), parentView, false);

				// Set hide button event
				Button hideButton = (Button)grid.findViewById(getResId("ad_test_hide", "id"));
				hideButton.setOnClickListener(new Button.OnClickListener()
				{
			        public void onClick(View v) 
			        {
			        	createMainGUI();
			        }
			    });

				// Set show_keys button event
				Button showKeysButton = (Button)grid.findViewById(getResId("ad_test_show_keys", "id"));
				showKeysButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
			        	printKeysToLog();
			        }
			    });

				// Set flush button event
				Button reportFlushButton = (Button)grid.findViewById(getResId("ad_test_flush_reports", "id"));
				reportFlushButton.setOnClickListener(new Button.OnClickListener()
				{
					 public void onClick(View v) 
				        {
				        	flushReports();
				        }
				});
				// Set delete button event
				Button deleteButton = (Button)grid.findViewById(getResId("ad_test_delete", "id"));
				deleteButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
			        	DestroyUI();
			        }
			    });
			

				// Set global parameters for placement btns
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f);
				LinearLayout placementGrid = (LinearLayout)grid.findViewById(getResId("ad_test_placement_grid", "id"));
				
				// This initial row is always replaced on the first iteration, because 0 %
				// gridWidth is 0.
				LinearLayout tr = new LinearLayout(BBBAds.getContext());
				tr.setGravity(Gravity.CENTER);
				
				placementButtons.clear();
				for (int i = 0; i < testPlacements.size(); i++)
				{
					// A new row starts each time the index reaches a multiple of gridWidth; with
					// gridWidth 1 that is every placement.
					if (i % gridWidth == 0)
					{
						tr = new LinearLayout(BBBAds.getContext());
						tr.setOrientation(LinearLayout.HORIZONTAL);
						tr.setLayoutParams(rowParams);
						tr.setGravity(Gravity.CENTER);
					}

					Button b = (Button) inflater.inflate(getResId("adtestplacementbutton", "layout"), parentView, false);
					placementButtons.add(new PlacementButton(b, testPlacements.get(i)));
					
					tr.addView(b);

					// A row is attached when it is started, or at the last placement. With
					// gridWidth 1, each row is attached in the same iteration that creates it.
					if ((i % gridWidth == 0) || (i == testPlacements.size() - 1))
					{
						placementGrid.addView(tr);
					}
				}
				
				parentView.addView(grid);
			}
		});
	}
	
	private static void createPlacementInspectGUI(final TestPlacementInfo placement)
	{
		// Set before posting, so the click handlers below and the network line at the end read
		// this placement.
		currentPlacement = placement;

		BBBAds.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (grid != null)
				{
					parentView.removeView(grid);
				}
				
				LayoutInflater inflater = LayoutInflater.from(BBBAds.getActivity());
				grid = (LinearLayout)inflater.inflate(getResId("adtestplacementinspect", "layout"), parentView, false);

				// Set back button event
				Button backButton = (Button)grid.findViewById(getResId("ad_test_back", "id"));
				backButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
			        	createPlacementSelectGUI();
			        }
			    });

				// Set load button event
				Button loadButton = (Button)grid.findViewById(getResId("ad_test_load", "id"));
				loadButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
						BBBAdTest.appendToLog("Requested: Load placement");
						// The report is created before the mediator request for the same placement
						// name.
						BBBReporter.createSuperReport("load", currentPlacement.name);
			        	BBBMediator.loadPlacement(currentPlacement.name, "");
			        }
			    });

				// Set show button event
				Button showButton = (Button)grid.findViewById(getResId("ad_test_show", "id"));
				showButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
						BBBAdTest.appendToLog("Requested: Show placement");
						BBBReporter.createSuperReport("show", currentPlacement.name);
			        	BBBMediator.showPlacement(currentPlacement.name, "", true, false);
			        }
			    });

				// Set show_nopreload button event
				Button showNoPreloadButton = (Button)grid.findViewById(getResId("ad_test_show_nopreload", "id"));
				showNoPreloadButton.setOnClickListener(new Button.OnClickListener() 
				{
			        public void onClick(View v) 
			        {
						BBBAdTest.appendToLog("Requested: Show placement w/o preload ");
						BBBReporter.createSuperReport("show", currentPlacement.name);
			        	// Same request as the show button except for the "nopreload" argument and
			        	// the first boolean, which is false here.
			        	BBBMediator.showPlacement(currentPlacement.name, "nopreload", false, false);
			        }
			    });
				
				// Set title data
				TextView title = (TextView)grid.findViewById(getResId("ad_placement_title", "id"));
				title.setText(currentPlacement.name);
				
				// From here on, appendToLog writes into this screen, starting empty for each
				// inspected placement.
				textLog = (TextView)grid.findViewById(getResId("ad_text_log", "id"));
				
				parentView.addView(grid);
			}
		});
		
		// appendToLog is posted after the inspect runnable, or runs right after it when already on
		// the UI thread. Either way textLog is set before the networks line is written.
		if (currentPlacement != null)
		{
			appendToLog("Networks = " + getNetworkListString(currentPlacement));
		}
	}
	
	public static void DestroyUI()
	{
		BBBAds.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Removal, the field resets and clearing testModeActive all happen together on the
				// UI thread.
				if (grid != null)
				{
					parentView.removeView(grid);
				}
				
				textLog = null;
				grid = null;
				testModeActive = false;
				// Dropping the cached root makes the next createMainGUI look it up again from the
				// current activity.
				parentView = null;
			}
		});
	}
	
	private static void appendToLog(final String s)
	{
		BBBAds.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				String message = s;
				// A null message is written as the text "null message" rather than concatenated as
				// "null".
				if (message == null)
				{
					message = "null message";
				}

				if (textLog != null)
				{
					// Each line is appended to the existing text, so the log grows until a new
					// inspect screen replaces the view.
					textLog.setText(textLog.getText() + message + "\n");
				}
			}
		});
	}
	
	private static void printKeysToLog()
	{
		String output = "------------------------------------------ ad networks and keys ---------------------------------------- \n";
		
		// Walks every nested class of AdsData by reflection. A class without a public boolean
		// enabled field throws, is logged, and the loop moves on to the next class.
		for (Class<?> c: AdsData.class.getDeclaredClasses()) 
		{
		    try
		    {
		    	if (c.getField("enabled").getBoolean(null))
		    	{
					output += "Network = " + c.getSimpleName() + "\n";

				    for (Field f : c.getFields())
					{
				    	if (f.getType().isAssignableFrom(String.class))
				    	{
				    		// String values go through getCensoredKey; other types are printed
				    		// with their toString. For static fields, the object passed to get is
				    		// ignored.
				    		output += "\t\t" + f.getName() + " = " + getCensoredKey((String)f.get(c)) + "\n";
				    	}
				    	else
				    	{
				    	 	output += "\t\t" + f.getName() + " = " + f.get(c) + "\n";
				    	}
					}	
		    	}
		    	
			}
		    catch(Exception e)
		    {
		    	Log.d(LOG_TAG, "failed reading ad data for network = " + c.getSimpleName() + ", exception was = " + e.toString());
		    }  	
		}

		output += "------------------------------------------ ad networks and keys ----------------------------------------";
		
		Log.d(LOG_TAG, output);
	}
	
	private static void flushReports()
	{
		BBBReporter.flushAllEvents();
	}
	
	private static void printDisplayLogToDebug()
	{
		if ((textLog != null) && (currentPlacement != null))
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				Log.d(LOG_TAG, "------------------------------------------ Start of log for Placement : " + currentPlacement.name + " ----------------------------------------");
				Log.d(LOG_TAG, "Networks = " + getNetworkListString(currentPlacement));
				Log.d(LOG_TAG, "" + textLog.getText());
				Log.d(LOG_TAG, "------------------------------------------ End of log for Placement : " + currentPlacement.name + " ----------------------------------------");
			}
		}
	}
	
	/**
	 * Keeps up to uncensoredKeyDigits characters at each end and replaces the middle with one dash
	 * per hidden character. It lowers the kept count until at least one character would be hidden.
	 * For a 10-character key "abcdefghij": 10 > 8, so it returns "abcd--ghij". For length 8, four
	 * digits fail (8 > 8 is false), so three are kept with two dashes. For lengths 1 and 2, no
	 * count works and the key is returned unchanged.
	 */
	private static String getCensoredKey(String key)
	{
		if (key == null)
		{
			return "null";
		}

		int digits = uncensoredKeyDigits;

		do
		{
			String censorStr = "";

    		if (key.length() > digits * 2)
    		{
    			for (int i = 0; i < key.length() - digits * 2; i++)
    			{
    				censorStr += "-";
    			}

    			// Make sure that after censoring the key we will have at least some uncensored parts
    			if (key.length() > (digits) * 2)
    			{
        			return key.substring(0, digits) + censorStr + key.substring(key.length() - digits, key.length());
    			}
    		}

			digits--;
		}
		while (digits >= 1);

		return key;
	}
	
	/**
	 * Joins network names with ", " and no trailing separator; for example, ["A", "B"] gives "A,
	 * B" and an empty list gives "".
	 */
	private static String getNetworkListString(TestPlacementInfo info)
	{
		String s = "";

		for (int i = 0; i < info.networks.size(); i++)
		{
			s = s + info.networks.get(i);
			if (i != info.networks.size() - 1)
			{
				s += ", ";
			}
		}

		return s;
	}
	
	private static int getResId(String name, String type)
	{
		// Resolves a resource by its name and type in the activity's package at runtime;
		// getIdentifier returns 0 when no such resource exists.
		return BBBAds.getActivity().getResources().getIdentifier(name, type, BBBAds.getActivity().getPackageName());
	}
	
	/**
	 * Each response method only appends one line to the inspect log, and its text is dropped when
	 * no inspect screen is showing.
	 */
	public static void loadSucceeded(String adNetwork, String adPlacement)
	{
		appendToLog("Response : Load succeeded on network = " + adNetwork);
	}
	
	public static void loadFailed(String adNetwork)
	{
		appendToLog("Response : Load failed on network = " + adNetwork);
	}
	
	public static void showSucceeded(String adNetwork)
	{
		appendToLog("Response : Show succeed on network = " + adNetwork);
	}
		
	public static void showFailed(String adNetwork)
	{
		appendToLog("Response : Show failed on network = " + adNetwork);
	}
	
	public static void adWasClicked(String adNetwork)
	{
		appendToLog("Response : Ad clicked on network = " + adNetwork);
	}
	
	public static void adDismissed(String adNetwork)
	{
		appendToLog("Response : Ad dismissed = " + adNetwork);
	}
	
	/**
	 * Unlike the other responses, this line names the placement rather than a network.
	 */
	public static void allNetworksFailed(String adPlacement)
	{
		appendToLog("Response : All networks failed " + adPlacement);
	}
}
