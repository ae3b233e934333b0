/*
 * Gathers the maps for a user issues model, filled from saved JSON or by copying an existing model
 * and then edited by the manager. build hands the maps to a new model and derives group lists,
 * accessible issues and stacks. refreshAsync runs build on the scheduled executor and installs the
 * result through the manager. The dirty flag records edits, so an unforced refresh is skipped when
 * nothing changed.
 */
package app.userissues;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;

import app.groups.Group;
import app.groups.Issue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserIssuesModelBuilder {
	protected boolean dirty = false ;
	
	protected SparseArray<Issue> issues = new SparseArray<Issue>() ;
	/**
	 * Filled by build, keyed by root group id.
	 */
	protected SparseArray<ArrayList<Issue>> issuesByGroup ;
	/**
	 * Filled by build, keyed by each issue's own group id.
	 */
	protected SparseArray<ArrayList<Issue>> issuesByProduct ;
	 
	protected SparseArray<String[]> accessProducts = new SparseArray<String[]>();
	
	protected SparseBooleanArray hiddenIssues = new SparseBooleanArray();
	protected SparseBooleanArray hiddenGroups = new SparseBooleanArray();
	protected SparseBooleanArray issuesWithLocalAccess = new SparseBooleanArray();
	
	/**
	 * The model takes the builder's maps by reference, not copies, so later edits to this builder
	 * would show in the model.
	 */
	public UserIssuesModel build(){
		UserIssuesModel ret = new UserIssuesModel();
		ret.issues = this.issues ;
		ret.accessProducts = this.accessProducts ;
		ret.hiddenIssues = this.hiddenIssues ;
		ret.hiddenGroups = this.hiddenGroups ;
		ret.issuesWithLocalAccess = this.issuesWithLocalAccess;
		
		issuesByProduct = new SparseArray<ArrayList<Issue>>() ;
		issuesByGroup = new SparseArray<ArrayList<Issue>>();
		
		// Null values are skipped; each issue is added to the list of its own group and to the
		// list of its root group.
		for(int i=0; i<issues.size(); i++){
			Issue issue = issues.valueAt(i) ;
			if(issue==null)continue ;
			
			Group group = issue.getGroup();
			int groupId = group.getId();
			int mainGroupId = group.getRootId() ;
			
			ArrayList<Issue> tmpl = issuesByProduct.get(groupId) ;
			if(tmpl==null){
				tmpl = new ArrayList<Issue>() ;
				issuesByProduct.put(groupId, tmpl) ;
			}
			tmpl.add(issue) ;
			
			tmpl = issuesByGroup.get(mainGroupId) ;
			if(tmpl==null){
				tmpl = new ArrayList<Issue>() ;
				issuesByGroup.put(mainGroupId, tmpl) ;
			}
			tmpl.add(issue) ;
		}
		
		ret.issuesByGroup = this.issuesByGroup ;
		
		// accessibleIssues must be set before processUserIssues, because the merge reads it
		// through listIssues.
		ret.accessibleIssues = App.get().getUserIssuesManager().generateAccessibleUserIssues(ret) ;
		
		ret.issueStacks = App.get().getUserIssuesManager().processUserIssues(ret) ;
		
		return ret ;
	}

	/**
	 * Any exception in build or in installing the model is swallowed; if build fails, the previous
	 * model stays current.
	 */
	public void refreshAsync(boolean forceUpdate) {
		if(!this.dirty && !forceUpdate) return ;
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try{
					UserIssuesModel model = build();
					App.get().getUserIssuesManager().setUserIssuesModel(model);
				}catch(Throwable t){}
			}
		} ;
		
		App.get().getScheduledExecutor().execute(r);
	}

	/**
	 * Reads the format written by UserIssuesModel.toJson. A bad single issue is skipped, while any
	 * other error stops the load and keeps what was read so far. Only issuesWithLocalAccess may be
	 * absent.
	 */
	public void loadFromJson(JSONObject serializedModel){
		try{
			//issues:
			JSONArray tmpa = serializedModel.getJSONArray("issues") ;
			for(int i=0; i<tmpa.length();i++){
				try{
					Issue issuei = Issue.fromJson(tmpa.getJSONObject(i)) ;
					 this.issues.put(issuei.getId(), issuei) ;
				}catch(Throwable t){}
			}
			//accessProducts:
			tmpa = serializedModel.getJSONArray("accessProducts") ;
			for(int i=0;i<tmpa.length();i++){
				JSONArray products = tmpa.getJSONArray(i) ;
				// The first element is the issue id and the rest are products, so [7,"a","b"]
				// gives key 7 with two products; an empty inner array throws and ends the load.
				String[] productsArray = new String[products.length()-1] ;
				for(int j=1; j<products.length();j++) productsArray[j-1] = products.getString(j) ;
				this.accessProducts.put(products.getInt(0), productsArray) ;
			}
			
			//hiddenIssues:
			tmpa = serializedModel.getJSONArray("hiddenIssues") ;
			for(int i=0; i<tmpa.length(); i++) this.hiddenIssues.put(tmpa.getInt(i), true);
			
			//hiddenGroups:
			tmpa = serializedModel.getJSONArray("hiddenGroups") ;
			for(int i=0; i<tmpa.length(); i++) this.hiddenGroups.put(tmpa.getInt(i), true);
			
			//issuesWithLocalAccess:
			tmpa= serializedModel.optJSONArray("issuesWithLocalAccess");
			if(tmpa!=null){
				for(int i=0; i<tmpa.length();i++){
					this.issuesWithLocalAccess.put(tmpa.getInt(i), true) ;
				}
			}
			
		}catch (Throwable t){
			
		}
	}
	
	/**
	 * Returns false for an unknown id. Otherwise it removes the issue and its local-access flag
	 * and marks the builder dirty; access products and hidden flags for that id are kept.
	 */
	public boolean removeIssue(int issueId){
		int keyIndex = this.issues.indexOfKey(issueId) ;
		
		if(keyIndex<0)return false ;
		
		this.dirty = true ;
		
		this.issues.removeAt(keyIndex) ;
		
		
		//remove local access
		issuesWithLocalAccess.delete(issueId);
		return true ;
	}
	
}
