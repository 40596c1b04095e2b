package com.prilano.sport;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.persistence.UpgradeHelper;
import com.prilano.sport.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * A class for storing global application parameters.
 * 
 * The actual reference to the Application global variable is set when the onCreate method of the Application class is called the first time.
 * 
 * This class also holds a central reference to the current Activity, so that code running in the background can reach the UI
 * without having to store a reference to the activity itself.
 */
public class MainApplication extends Application {
    
    /**
     * VIEWER_VERSION is the version of this app; MINIMUM_PARSEABLE_FORMAT_VERSION is the lowest
     * folio format version it accepts.
     */
    public static final Version VIEWER_VERSION = new Version(32, 4, 0);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
   
   /**
    * These statics are null until onCreate runs, so calls to the static getters before that return
    * null.
    */
   private static Context _context = null;
   private static MainApplication _application = null;
   private static Activity _currentActivity = null;
   
   private ObjectGraph _graph;

   @Override
   public void onCreate() {
      // The statics are set before init so anything built while the graph is created can already
      // reach the context and application.
      _context = getApplicationContext();
      _application = this;
      init();
      // super.onCreate runs last, after the graph exists and the upgrade work is done.
      super.onCreate();
   }

   /**
    * Initialize the dependency injection graph for the app.
    */
   protected void init() {
      // Subclasses that override getModules must return a list that still includes an
      // ApplicationModule, or bindings the app needs go missing.
      _graph = ObjectGraph.create(getModules().toArray());
      // Static injection must run before the upgrade step, because that code may use injected
      // statics.
      _graph.injectStatics();
      
      // perform upgrade tasks if necessary
      _graph.get(UpgradeHelper.class).upgradeViewer();
   }
   
   /**
    * Subclasses can specify their modules here to be registered with dependency injection graph.
    * @return List of module objects
    */
   protected List<Object> getModules() {
       // Fixed-size list: subclasses must build a new list rather than add to this one.
       return Arrays.asList(new Object[] { new ApplicationModule(this) });
   }
   
   /**
    * Utility method for obtaining the application context from any class.
    * @return Application Context
    */
   public static Context getAppContext() {
      return _context;
   }
   
   /**
    * Returns the currently loaded activity.
    * @return the currently loaded activity
    */
   public static Activity getCurrentActivity(){
       return _currentActivity;
   }
   
   /**
    * Updates the current activity reference to the currently loaded Activity.
    * @param activity the currently loaded activity.
    */
   public static void setCurrentActivity(Activity activity){
       DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
       // Callers must reset this when an activity goes away, or the reference outlives the
       // activity.
       _currentActivity = activity;
   }

   public static MainApplication getApplication() {
       return _application;
   }

   public static String getResourceString(final int id) {
       // Throws if called before onCreate, because the context is still null then.
       return getAppContext().getResources().getString(id);
   }
   
   public ObjectGraph getApplicationGraph() {
       return _graph;
   }
}
