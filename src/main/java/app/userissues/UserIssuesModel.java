/*
 * Holds a snapshot of the user's issues produced by UserIssuesModelBuilder.build. It has
 * persistent maps keyed by issue or group id (issues, access products, hidden flags, local-access
 * flags) and views derived during build (accessible issues, issues per root group, stacks).
 * toBuilder copies the persistent maps back into a builder for changes, and toJson writes the same
 * maps that loadFromJson reads.
 */
package app.userissues;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;

import app.groups.Group;
import app.groups.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIssuesModel {
	/**
	 * All of the user's issues by id, including ones without current access.
	 */
	public SparseArray<Issue> issues ;
	/**
	 * Subset of issues that the access manager allows, filled during build.
	 */
	protected SparseArray<Issue> accessibleIssues ;
	
	protected SparseArray<String[]> accessProducts ;
	
	protected SparseBooleanArray hiddenIssues ;
	protected SparseBooleanArray hiddenGroups ;
	
	/**
	 * Issues per root group id, filled during build; each list holds at least one issue.
	 */
	protected SparseArray<ArrayList<Issue>> issuesByGroup ;
	
	protected SparseBooleanArray	issuesWithLocalAccess;
	
	/**
	 * Group stacks built from this model and posted with the user-issues event.
	 */
	public List<Object> issueStacks ;
	
	
	/**
	 * Reads accessibleIssues only; with onlyReleased, it keeps just the issues whose download
	 * status is 3, and it sorts when a comparator is given.
	 */
	public List<Issue> listIssues(Comparator<Issue> comparator, boolean onlyReleased){
		ArrayList<Issue> ret = new ArrayList<Issue>(accessibleIssues.size()) ;
		for(int i=0; i<accessibleIssues.size(); i++) {
			if(onlyReleased) {
				// status 3 marks a released issue
				if(accessibleIssues.valueAt(i).getDownload().getStatus()== 3 ) {
					ret.add(accessibleIssues.valueAt(i)) ;
				}
				
			}else {
				ret.add(accessibleIssues.valueAt(i)) ;
			}
		}
		if(comparator!=null)Collections.sort(ret, comparator) ;
		return ret ;
	}
	
	/**
	 * Lists every entry of issues, accessible or not, in id order unless a comparator is given.
	 */
	public List<Issue> listAccessibleIssues(Comparator<Issue> comparator){
		ArrayList<Issue> ret = new ArrayList<Issue>(this.issues.size()) ;
		for(int i=0; i<this.issues.size(); i++) ret.add(this.issues.valueAt(i)) ;
		if(comparator!=null)Collections.sort(ret, comparator) ;
		return ret ;
	}
	
	public Issue getIssue(int id){
		return this.issues.get(id);
	}
	
	/**
	 * Takes the group of the first issue in each root-group list. Issues of sub-groups share that
	 * list, so the returned Group may be a sub-group rather than the root.
	 */
	public List<Group> listGroupInfos(Comparator<Group> comparator){
		ArrayList<Group> ret = new ArrayList<Group>() ;
		for(int i=0; i<this.issuesByGroup.size(); i++){
			ret.add(this.issuesByGroup.valueAt(i).get(0).getGroup()) ;
		}
		if(comparator!=null)Collections.sort(ret, comparator) ;
		return ret ;
	}
	
	/**
	 * @return Whether the issue is generally accessible.
	 */
	public boolean isAccessible(int issuesId) {
		return this.accessibleIssues.indexOfKey(issuesId)>=0 ;
	}

	/**
	 * @return Whether issue is available because of local purchase.
	 */
	public boolean hasLocalAccess(int issueId) {
		return this.issuesWithLocalAccess.get(issueId, false) ;
	}


	/**
	 * The maps are cloned, so edits to the builder leave this model untouched, but the Issue
	 * objects inside are shared. Derived fields are not copied; build recreates them.
	 */
	public UserIssuesModelBuilder toBuilder(){
		UserIssuesModelBuilder ret = App.get().getUserIssuesManager().newUserIssuesModelBuilder() ;
		ret.issues = issues.clone() ;
		ret.hiddenIssues = hiddenIssues.clone() ;
		ret.hiddenGroups = hiddenGroups.clone() ;
		ret.issuesWithLocalAccess = issuesWithLocalAccess.clone();
		ret.accessProducts = accessProducts.clone() ;
		return ret ;
	}


	/**
	 * Access products become one array per issue, with the id first and then the products, e.g. id
	 * 7 with a and b gives [7,"a","b"]. The three boolean maps become arrays of the keys whose
	 * value is true.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject ret = new JSONObject() ;
		
		JSONArray tmpa = new JSONArray() ;
		for(int i=0; i<issues.size(); i++) tmpa.put(issues.valueAt(i).toJson());
		ret.put("issues",tmpa);
		
		tmpa = new JSONArray();
		for(int i=0; i<accessProducts.size(); i++){
			JSONArray tmpa2 = new JSONArray();
			tmpa2.put(accessProducts.keyAt(i)) ;
			String[] s = accessProducts.valueAt(i) ;
			for(int j=0; j<s.length; j++) tmpa2.put(s[j]);
			tmpa.put(tmpa2);
		}
		ret.put("accessProducts", tmpa);
		
		tmpa = new JSONArray() ;
		for(int i=0; i<hiddenIssues.size(); i++){
			if(hiddenIssues.valueAt(i)) tmpa.put(hiddenIssues.keyAt(i))  ;
		}
		ret.put("hiddenIssues",tmpa);
		
		tmpa = new JSONArray() ;
		for(int i=0; i<hiddenGroups.size(); i++){
			if(hiddenGroups.valueAt(i))tmpa.put(hiddenGroups.keyAt(i)) ;
		}
		ret.put("hiddenGroups", tmpa);
		
		
		tmpa = new JSONArray();
		for(int i=0; i<this.issuesWithLocalAccess.size(); i++){
			if(this.issuesWithLocalAccess.valueAt(i)) tmpa.put(this.issuesWithLocalAccess.keyAt(i)) ;
		}
		ret.put("issuesWithLocalAccess", tmpa);
		
		return ret ;
	}
	

	
	
	
}
