/*
 * Keeps the current user issues model and rebuilds it in the background when issues are added or
 * app events arrive. Changes go through a builder copied from the current model. The builder's
 * refresh runs build on the scheduled executor, and the finished model comes back through
 * setUserIssuesModel, which publishes its stacks, arms or releases the update trigger, and writes
 * the model to an encrypted file. On the app-init event with no model yet, the saved file is read
 * back into a builder; if the file is missing or reading fails, an empty builder is refreshed
 * instead. Stacks merge the user's accessible issues with the current page's documents, drop
 * hidden ones, and group by root group.
 */
package app.userissues;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppContext;
import com.obnomex.util.FileUtils;

import app.access.DocAccessChecker;
import app.groups.Issue;
import app.groups.IssueComparators;
import app.groups.IssueEntry;
import app.groups.IssueWrapperComparator;
import app.groups.RegionPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class UserIssuesManager implements EventListener {
	public static final String TAG = "P4PLib2" ;
	private static final String USER_ISSUES_MODEL_FILE_NAME = "uim" ;
	
	protected RegionPreferences mRegionModel = null ;
	
	protected UserIssuesModel mCurrUserIssuesModel ;
	protected ModelUpdateTrigger mUserModelUpdateTrigger ;
	
	/**
	 * Registers only for the app-init event here; the accumulating trigger for later updates is
	 * created when the first model is set.
	 */
	public UserIssuesManager() {
		EventPoster.register("evAppInitDone", this) ;
	}
	
	/**
	 * Copies the current model into a builder and records each written issue with its access
	 * products and local-access flag. It also clears any hidden mark on the issue or its own
	 * group, then queues a rebuild. Returns false without doing anything when no issues are given
	 * or no model is loaded yet. Otherwise it returns true, even if every issue was skipped.
	 */
	public boolean addUserIssues(boolean skipIfExists, 	Issue... issues) {
		if(issues==null || issues.length==0 || getUserIssuesModel()==null )return false ;
		
		UserIssuesModelBuilder building = getUserIssuesModel().toBuilder() ;
		
		for(int i=0; i<issues.length; i++){
			Issue issue = issues[i] ;
			boolean exists = (building.issues.get(issue.getId())!=null) ;
			// With skipIfExists false every issue is written, even one already present. With true,
			// existing issues are left untouched.
			if(!exists || !skipIfExists){
				building.dirty = true ;
				building.issues.put(issue.getId(),issue) ;
				String[] accessProducts = App.get().getAccessManager().getDocAccessProducts(issue) ;
				boolean hasLocalAccess = App.get().getAccessManager().hasExternalAboAccess(issue);
				// handle Issues with Local Access:
				{
					int issueId = issue.getId();
					// Local access is kept only as true entries: gaining access sets the key and
					// losing it deletes the key, so dirty is raised only on a real change.
					boolean currentLocalAccessState = building.issuesWithLocalAccess.get(issueId, false);		
					if(hasLocalAccess){
						if(!currentLocalAccessState){
							building.issuesWithLocalAccess.put(issueId, true);
							building.dirty = true;
						}
					}else {
						if(currentLocalAccessState){
							building.issuesWithLocalAccess.delete(issueId);
							building.dirty = true;
						}
					}
				}
				
				
				building.accessProducts.put(issue.getId(),accessProducts);
				
				//unhide issue:
				{
					// Adding an issue undoes an earlier hide of that issue, so it shows in the
					// stacks again.
					int issueId = issue.getId() ;
					if(building.hiddenIssues.get(issueId, false)){
						building.hiddenIssues.delete(issueId) ;
						building.dirty = true ;
					}
				}
				
				//unhide group:
				{
					// Only the issue's own group is unhidden; a hidden parent group stays hidden,
					// and the merge still checks that parent for page documents.
					int groupId = issue.getGroupId();
					if(building.hiddenGroups.get(groupId, false)){
						building.hiddenGroups.delete(groupId) ;
						building.dirty = true ;
					}
				}
			} 
		}
		
		// With forceUpdate false, the rebuild is queued only if the builder is dirty. For example,
		// a call where every issue already exists and skipIfExists is true queues nothing.
		building.refreshAsync(false);
		return true ;
	}
	
	/**
	 * Filters the model's full issue map through the access manager, keeping issue ids as keys;
	 * build uses this to fill accessibleIssues before the stacks are made.
	 */
	public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel model){
		SparseArray<Issue> accessibleIssues = new SparseArray<>();
		
		DocAccessChecker checker = App.get().getAccessManager() ;
		
		for(int i=0; i<model.issues.size(); i++){
			Issue issue = model.issues.valueAt(i) ;
			if(checker.hasDocAccess(issue)) accessibleIssues.put(issue.getId(), issue);
		}
		
		return accessibleIssues ;
	}
	
	/**
	 * Collects app-init, doc-access and region-change events over a 2000 ms window and then asks
	 * for one forced rebuild; processingStarted here is paired with the processingDone call in
	 * setUserIssuesModel.
	 */
	protected class ModelUpdateTrigger extends EventAccumulator{
		public ModelUpdateTrigger() {
			super(2000L, "evAppInitDone", "evDocAccessUpdated", "evRegionChangedForGroup") ;
		}
		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> events) {
			processingStarted();
			requestModelUpdate(true);
		}
	}
	
	/**
	 * Returns null when no app context is current; otherwise it merges the page's documents with
	 * the given user model.
	 */
	protected List<Object> getAllUserAvailableIssuesAsGroupStacks(UserIssuesModel userModel, boolean resolveParents){
		AppContext ad = App.get().getCurrentAppContext() ;
		if(ad==null)return null ;
		
		List<Issue> publicIssues = ad.getPageConfig().getAllDocuments() ;
		List<Object> ret =  App.get().getUserIssuesManager().getAllVisibleIssuesMergedAsGroupStacks(userModel, getRegionModel(), publicIssues,
				IssueWrapperComparator.instance, IssueComparators.combined, App.get().getAccessManager()) ;
		
		// An entry whose group has a parent id of 0 or more is switched to the issue with the same
		// parent id in the parent group; if no such issue is found, the entry keeps its own issue.
		if(resolveParents){
			for(Object o : ret){
				if(o instanceof IssueEntry){
					IssueEntry eo = (IssueEntry) o ;
					if(eo.getIssue().getGroup().getParentId()>=0){
						Issue parent = eo.getIssue().getGroup().getParent().findIssueById(eo.getIssue().getParentId()) ;
						if(parent!=null){
							eo.setIssue(parent) ;
						}
					}
				}
			}
		}
		
		return ret ;
	}
	
	/**
	 * Processes Issues as groups if they have the same root 
	 * If any filter data is set, only the issues matching it are processed.
	 */
	public List<Object> getAllVisibleIssuesMergedAsGroupStacks(UserIssuesModel userModelIssues, RegionPreferences regionModel, Collection<Issue> docModel, Comparator<Object> stackComparator, 
			Comparator<Issue> issueComparator, DocAccessChecker docAccessChecker){
		// Starts from the user's accessible issues, unsorted. A null model gives an empty list,
		// and since page documents are only added when a model exists, the result is then empty
		// too.
		List<Issue> il = userModelIssues==null?new ArrayList<Issue>():userModelIssues.listIssues(null, false) ;
		
		//filter docaccess
		if(docAccessChecker!=null){
			Iterator<Issue> iter = il.iterator() ;
			while(iter.hasNext()){
				if(!docAccessChecker.hasDocAccess(iter.next())) iter.remove();
			}
		}
			
		//add other issues, region as well as docaccess
		if(docModel!=null){

			// A page document is added only if it passes the region model's isNotSelected test, is
			// not hidden by its own id, its group or its group's parent, and passes the access
			// check. It must also be absent from the model's full issues map, so a user issue
			// dropped above for lack of access is not brought back from the page list.
			for(Issue i : docModel){
				//region
				if(regionModel==null || regionModel.isNotSelected(i)){
					//hidden:
					if(userModelIssues!=null && (userModelIssues.hiddenGroups.get(i.getGroup().getId() ,false) || ( i.getGroup().getParentId()>=0 && userModelIssues.hiddenGroups.get(i.getGroup().getParentId() ,false)) || userModelIssues.hiddenIssues.get(i.getId(), false)) ) continue ;
					
					//docaccess
					if((docAccessChecker==null || docAccessChecker.hasDocAccess(i)) && userModelIssues!=null){
						boolean indexOfUserIssueKeyFound = (userModelIssues.issues.indexOfKey(i.getId())>=0) ;
						if(!indexOfUserIssueKeyFound){
							il.add(i) ;
						}
					}
				}
			}
		}
		
		//sort il
		Collections.sort(il, issueComparator) ;
		
		// Groups the sorted issues by root group id. The first issue seen for a root creates the
		// entry, so each entry starts with the issue that sorted earliest within that root.
		SparseArray<IssueEntry> issuesByGroup = new SparseArray<IssueEntry>() ;
		for(int i=0; i<il.size(); i++){
			Issue issuei = il.get(i) ;
			int groupId = issuei.getGroup().getRootId() ;
			IssueEntry ii = issuesByGroup.get(groupId) ;
			if(ii==null)issuesByGroup.put(groupId, new IssueEntry(issuei)) ;
			else{
				ii.add(issuei, false) ;
			}
		}
		
		// Entries come out in the SparseArray's key order and are then re-sorted with the stack
		// comparator.
		ArrayList<Object> ret = new ArrayList<Object>(issuesByGroup.size()) ;
		for(int i=0; i<issuesByGroup.size(); i++){
			ret.add(issuesByGroup.valueAt(i)) ;
		}
		
		Collections.sort(ret, stackComparator) ;
		
		return ret ;
	}
	
	public RegionPreferences getRegionModel() {
		if(this.mRegionModel==null ) this.mRegionModel = new RegionPreferences() ;
		return this.mRegionModel ;
	}

	/**
	 * Synchronized with setUserIssuesModel, so readers get the reference last set by a finished
	 * build; it is null until the first build completes.
	 */
	public synchronized UserIssuesModel getUserIssuesModel(){
		return mCurrUserIssuesModel ;
	}
	
	/**
	 * Runs on the scheduled executor. It decrypts the saved file with the general model password,
	 * reads it as UTF-8 JSON, loads it into a fresh builder and forces a rebuild. Any exception
	 * while opening, reading or parsing goes to loadingUserIssuesModelFailover.
	 */
	protected void loadSavedUserIssuesModel() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				long start = 0, end=0 ;
				
				InputStream is = null ;
				BufferedReader br = null ;
				
				try{
					//try to load from the file:
					semi_try:{
						start = System.currentTimeMillis();
						File file = new File(App.get().getStorageProvider().getFilesFolder(), USER_ISSUES_MODEL_FILE_NAME) ;
						if(file.exists()){
							is = FileUtils.openEncryptedInputStream(file, App.get().getAppConfig().getGeneralModelPassword());
							
							br=new BufferedReader(new InputStreamReader(is, "UTF-8")) ;
							StringBuilder sb = new StringBuilder() ;
							String line = br.readLine() ;
							while(line != null){
								sb.append(line) ;
								line=br.readLine() ;
							}
							br.close();
							
							JSONObject serializedModel = new JSONObject(sb.toString()) ;
							
							UserIssuesModelBuilder builder = newUserIssuesModelBuilder() ;
							builder.loadFromJson(serializedModel) ;
							builder.refreshAsync(true) ;
							
							break semi_try ;
						}
						// Reached only when no saved file exists, so the app still gets an empty
						// model.
						newUserIssuesModelBuilder().refreshAsync(true) ;
						
						return ;
					}
				}catch(Throwable t){
					end = System.currentTimeMillis();
					
					// Errors from the failover are swallowed, so the worker task ends quietly.
					try {
						loadingUserIssuesModelFailover();
					} catch (Throwable t2) {}
					return ;
				}finally{
					// is is still null when no file was opened, so close has its own catch.
					try {is.close() ;} catch (Throwable e1) {}
				}
			}
		} ;
		
		App.get().getScheduledExecutor().execute(r);
	}
	
	/**
	 * Forces a build from an empty builder, so a model is still set when the saved file cannot be
	 * used.
	 */
	protected void loadingUserIssuesModelFailover() {
		//trivial failover
		newUserIssuesModelBuilder().refreshAsync(true);
}
	
	public UserIssuesModelBuilder newUserIssuesModelBuilder(){
		return new UserIssuesModelBuilder() ;
	}

	/**
	 * Called from the builder's build to produce the stacks, with parent issues resolved.
	 */
	public List<Object> processUserIssues(UserIssuesModel model) {
		return getAllUserAvailableIssuesAsGroupStacks(model, true) ;
	}
	
	/**
	 * Replaces stacks with single entries with entries.
	 */
	public List<Object> replaceSingleIssueStacksWithIssue(List<Object> inStacks, boolean keepMainGroups){
		ArrayList<Object> ret = new ArrayList<Object>(inStacks.size()) ;
		for(int i=0; i<inStacks.size(); i++){
			if(!(inStacks.get(i) instanceof IssueEntry)){
				ret.add(inStacks.get(i)) ;
				continue ;
			}
			
			IssueEntry ii = (IssueEntry) inStacks.get(i) ;
			if(ii.getIssues().size()>1) {
				ret.add(ii) ;
				continue ;
			}
			
			// For example, a top-level group whose sub-group list is empty gives hasIssue false,
			// so the Issue itself is added in place of the entry.
			boolean hasIssue = !(ii.getIssue().getGroup().getParentId()<0 && (ii.getIssue().getGroup().getSubGroups()==null || ii.getIssue().getGroup().getSubGroups().size()<=0) ) ;

			if(hasIssue) ret.add(ii) ;
			else{
				ret.add(ii.getIssues().get(0)) ;
			}
		}
		
		return ret ;
	}
	
	
	
	/**
	 * Rebuilds from a copy of the current model; does nothing before the first model exists.
	 */
	public void requestModelUpdate(boolean allowedToTakeTime) {
		if(this.getUserIssuesModel()!=null){
			this.getUserIssuesModel().toBuilder().refreshAsync(allowedToTakeTime) ;
		}
	}
	
	/**
	 * On the scheduled executor, writes the model's JSON through an encrypted stream to the same
	 * file the loader reads. Any failure, including a JSON error from toJson, is logged.
	 */
	public void saveUserIssueModel(final UserIssuesModel model){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				long start = 0, end = 0 ;
				OutputStream os = null ;
				try{
					start = System.currentTimeMillis() ;
					os = FileUtils.openEncryptedOutputStream(new File(App.get().getStorageProvider().getFilesFolder(), USER_ISSUES_MODEL_FILE_NAME), App.get().getAppConfig().getGeneralModelPassword());
					PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8")) ;
					
					pw.write(model.toJson().toString());
					
					pw.flush();
					pw.close();
				}catch(Throwable t){
					Log.e(TAG, "Saving user issues model failed", t) ;
				}
				finally{
					try {os.close() ;} catch (Throwable e1) {}
				}
				
			}
		} ;
		
		App.get().getScheduledExecutor().execute(r);
	}

	/**
	 * Sets afresh user issues model, not null
	 */
	public synchronized void setUserIssuesModel(UserIssuesModel currUserIssuesModel) {
		mCurrUserIssuesModel = currUserIssuesModel;
		
		EventPoster.post("evUserIssuesUpdated", mCurrUserIssuesModel.issueStacks) ;
		
		if(mUserModelUpdateTrigger==null) mUserModelUpdateTrigger = new ModelUpdateTrigger() ;
		else this.mUserModelUpdateTrigger.processingDone() ;
		
		this.saveUserIssueModel(currUserIssuesModel);
	}

	@Override
	public boolean uiEvent(String event, Object tag) {
		if(event.equals("evAppInitDone")){
			if(getUserIssuesModel() ==null) this.loadSavedUserIssuesModel() ;
			else return false ;
		}
		
		return true;
	}
	
	public List<Issue> getAllVisibleIssuesMerged(Collection<Issue> publicList, Comparator<Issue> comparator, DocAccessChecker docAccessChecker) {
		return null;
	}
}
