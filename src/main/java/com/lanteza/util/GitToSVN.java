/*
 * Runs git commands as child processes and turns their output into build metadata: a sequential
 * revision number, the commit hash, the commit date, the branch name and a short branch indicator.
 * The results are published as Ant project properties and can also be written to a file. execute
 * first loads every commit through git log, then either looks up a requested revision or hash, or
 * resolves the current branch, any local changes and the HEAD commit. Each git call goes through
 * GitCmdRunner.go, which feeds output lines to a subclass's lineAvailable. Results are kept in
 * shared fields that setProjectProperties reads last.
 */
package com.lanteza.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GitToSVN extends Task {

	static final String GIT_CMD = "git";
	/**
	 * Offset for commit numbering: the oldest listed commit gets this value plus one (17045), and
	 * each later commit gets the next number.
	 */
	public final int GIT_REVS_BEFORE_START = 17044;
	
	// Values to return if we can't read from git
	static final int BUILD_NUMBER_UNKNOWN = 999999;
	static final int BUILD_NUMBER_LOCAL = 999998;
	
	static final String BRANCH_NAME_UNKNOWN = "Unknown";
	static final String BRANCH_INDCIATOR_UKNOWN = "x";
	static final String BRANCH_INDCIATOR_DEVELOP = "d";
	static final String BRANCH_INDCIATOR_MASTER = "";
	static final String BRANCH_INDCIATOR_FEATURE = "f";
	static final String BRANCH_INDCIATOR_RELEASE = "r";
	static final String BRANCH_INDCIATOR_UPADTE = "u";
	
	/*
	 * Properties that we set.
	 */
    public static final String BRANCH_INDICATOR_PROPERTY_NAME = "git.branchIndicator";
    public static final String BRANCH_NAME_PROPERTY_NAME = "git.branchName";
    public static final String REVISION_PROPERTY_NAME = "git.revision";
    public static final String HASH_PROPERTY_NAME = "git.hash";
    public static final String DATE_PROPERTY_NAME = "git.date";
  
    
    /*
     * Param Variables
     */
 	private List<Commit> commits = null;
	/**
	 * When true, the full git log output is parsed by the CommitReadState machine; when false,
	 * --pretty=oneline is added and each line holds one commit.
	 */
	private boolean multiLine = true;
	private boolean debug = false;
	private boolean longHash = false;
	private boolean skipRevision = true;
	private boolean skipBranchSearch = true;
	/**
	 * Only this default or the set value, plus the branch indicator, reaches the build info file;
	 * it is never set as a project property.
	 */
	private String projectVersion = "9.9.9.99";
    /**
     * The sentinels null and -1 mean "not requested"; execute switches to lookup mode when either
     * one is set.
     */
    private String findHash = null;
    private int findRevision = -1;
    private String saveBuildInfoFile = null;
    
    /*
     * Git State
     */
   	private String branchIndicator = BRANCH_INDCIATOR_UKNOWN;
	private String branchName = BRANCH_NAME_UNKNOWN;
	private String revision = null;
	private String date = null;
	private String hash = null;
	
	/*
	 * Internal vars
	 */
	private boolean unstagedChanges = false;
	private boolean stagedChanges = false;

	public GitToSVN() {
		setDescription("Acme Corp Git to SVN tool");
	}
	
	public void setVerbose(boolean value){
		debug = value;
		if(debug)
			logInfo("Verbose is on");
	}
	
	public void setMultiline(boolean value){
		multiLine = value;
		if(!multiLine)
			logInfo("multiline is off");
	}
	
	public void setLongHash(boolean value){
		longHash = value;
	}

	public void setSkipRevision(boolean value){
		skipRevision = value;
	}
	
	public void setSkipBranchSearch(boolean value){
		skipBranchSearch = value;
	}

	public void setProjectVersion(String value){
		// Leading and trailing whitespace is removed, so the argument must not be null.
		projectVersion = value.trim();
	}
	
	public void setFindHash(String hash){
		findHash = hash.trim();
	}
	
	/**
	 * Takes a commit number as assigned by GitCommitListCmd, not a hash; for example, 17045
	 * selects the oldest listed commit.
	 */
	public void setFindRevision(int hash){
		findRevision = hash;
	}
	
	public void setSaveBuildInfo(String value){
		saveBuildInfoFile = value.trim();
	}
	
	/**
	 * getCommits must run first because both lookup paths search the commit list; it throws
	 * BuildException when git log does not finish with exit code 0.
	 */
	public void execute() throws BuildException {
		
		// Get the list of commits from the repo
		getCommits();
		
		// Get the branch name or find the revision/hash
		if(findHash != null || findRevision != -1){
			logDebug("Skipping revision calculation.");
			// A requested revision takes precedence when both a revision and a hash are set.
			if(findRevision != -1)
				findRevision();
			else if(findHash != null)
				findHash();
		} else { 
			// The branch is resolved before the revision, and getCurrentRevision replaces
			// revision, date and hash.
			getCurrentBranchAndIndicators();
			getCurrentRevision();
		}

		setProjectProperties();
    }
	
	
	private void logInfo(String message){
        log(message);
	}
	
	private void logDebug(String message){
		if(debug)
			log(message);
	}
	
	private void logError(String message){
		logError(message, null);
	}
	
	private void logError(String message, Exception e){
        // Prints the stack trace only when an exception is passed; the message is always logged.
        log("Error: " + message + " " + (e == null ? "" : e.toString()));
        if(e != null)
        	e.printStackTrace();
	}

	private void setProjectProperties(){
		// Get the project info
        Project project = getProject();

		// Set branch indicator
        project.setProperty(BRANCH_INDICATOR_PROPERTY_NAME, branchIndicator);
        logDebug("Set property: " + BRANCH_INDICATOR_PROPERTY_NAME + " to '" + branchIndicator + "'");
        
       //branchName
        project.setProperty(BRANCH_NAME_PROPERTY_NAME, branchName);
        logDebug("Set Property: " + BRANCH_NAME_PROPERTY_NAME + " to '" + branchName + "'");
        
       //revision
        project.setProperty(REVISION_PROPERTY_NAME, revision);
        logDebug("Set Property: " + REVISION_PROPERTY_NAME + " to '" + revision + "'");

       //hash
        project.setProperty(HASH_PROPERTY_NAME, hash);
        logDebug("Set Property: " + HASH_PROPERTY_NAME + " to '" + hash + "'");
         
        //date
        project.setProperty(DATE_PROPERTY_NAME, date);
        logDebug("Set Property: " + DATE_PROPERTY_NAME + " to '" + date + "'");

        projectVersion += branchIndicator;
        logDebug("     Version: " + projectVersion);

        if(saveBuildInfoFile != null && saveBuildInfoFile.length() > 0){
        	BufferedWriter br = null;
        	try{
        		logInfo("Writing build info to '" + saveBuildInfoFile +"'");
        		// Opened with append set to false, so an existing file is replaced on each run.
        		br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(saveBuildInfoFile), false)));
        		br.write("version = " + projectVersion + System.getProperty("line.separator"));
        		br.write("git.revision = " + revision + System.getProperty("line.separator"));
        		br.write("git.branchName = " + branchName + System.getProperty("line.separator"));
        		br.write("git.hash = " + hash + System.getProperty("line.separator"));
        		br.write("git.date = " + date + System.getProperty("line.separator"));
        	}catch(Exception e){
        		// Any write failure stops the build, and the cause's text is kept in the message.
        		throw new BuildException("Unable to write to '" + saveBuildInfoFile + "' " + e.toString());
        	}finally{
        		// Errors on close are swallowed so that they cannot hide the original result.
        		if(br != null)
        			try{ br.close(); }catch(Exception e){}
            }
        }
    }
	
	/**
	 * Linear scan over the sequential numbers; with no match, nothing is set and branch, revision,
	 * date and hash keep their defaults.
	 */
	private void findRevision(){
		Commit found = null;
		logDebug("Looking for Revision: " + findRevision);
		for(Commit c : commits){
			if(c.getCommit() == findRevision){
				logDebug("Found commit with revision. " + " " + c.toString());
				found = c;
				break;
			}
		}
		if(found != null){
			getHashInfo(found.getHash());
			this.revision = "" + found.getCommit();
			this.date = found.getDate();
			this.hash = found.getHash();
		}
	}
	
	/**
	 * findByHash accepts a prefix of the full hash, but the branch lookup passes the hash to git
	 * exactly as given.
	 */
	private void findHash(){
		logDebug("Looking for Hash: " + findHash);
		findByHash(findHash);
		getHashInfo(findHash);
	}
	
	/**
	 * Asks git for the remote branches that contain the commit and picks one. When there are
	 * several, the order is master, then release, update, feature, develop, then anything else.
	 * The choice sets branchName and, through branchToIndicator, branchIndicator.
	 */
	private void getHashInfo(String hash){
		logDebug("Getting info for hash: " + hash);
		GitBranchContainsCmd branchContains = new GitBranchContainsCmd();
		branchContains.setCommitHash(hash);
		branchContains.go();
		
		String findBranchName = null;
		
		List<String> branches = branchContains.getBranchList();
		if(branches.size() > 1){
			String master = null;
			String develop = null;
			List<String> releases = new ArrayList<>();
			List<String> updates = new ArrayList<>();
			List<String> features = new ArrayList<>();
			List<String> others = new ArrayList<>();
			
			logInfo("Commit is in multiple branches.  Looking for best one.");
			
			// Names are sorted into buckets by the first keyword they contain, in this order;
			// origin/feature/develop-x lands in develop, not feature.
			for(String s : branches){
				if(s.contains("master")){
					master = s;
				}else if(s.contains("develop")){
					develop = s;
				}else if(s.contains("release")){
					releases.add(s);
				}else if(s.contains("update")){
					updates.add(s);
				}else if(s.contains("feature")){
					features.add(s);
				}else{
					others.add(s);
				}
			}
			
			// Example: for [origin/develop, origin/release/1.2, origin/feature/x], release/1.2 is
			// chosen and the other two are logged as alternatives.
			if(master != null){
				findBranchName = master;
			}else if(releases.size() > 0){
				findBranchName = releases.remove(0);
			}else if(updates.size() > 0){
				findBranchName = updates.remove(0);
			}else if(features.size() > 0){
				findBranchName = features.remove(0);
			}else if(develop != null){
				findBranchName = develop;
				// Cleared so the chosen branch is not listed again among the alternatives below.
				develop = null;
			}else {
				// This point is reached only when every name fell into others, so the list holds
				// at least two entries.
				findBranchName = others.remove(0);
			}
			
			logInfo("Other Possible branchs that contain the commit");
			for(String s : releases)
				logInfo(BRANCH_INDCIATOR_RELEASE + "   " + s);
			for(String s : updates)
				logInfo(BRANCH_INDCIATOR_UPADTE + "   " + s);
			for(String s : features)
				logInfo(BRANCH_INDCIATOR_FEATURE + "   " + s);
			if(develop != null)
				logInfo(BRANCH_INDCIATOR_DEVELOP + "   " + develop);
			for(String s : others)
				logInfo("o   " + s);
		}else{
			// An empty branch list, e.g. a failed or unknown-hash lookup, leaves the branch unknown.
			findBranchName = branches.isEmpty() ? BRANCH_NAME_UNKNOWN : branches.get(0);
		}
		
		// Exactly one branch is used as is; for example, origin/update/fix gives indicator u.
		branchName = findBranchName;
		branchIndicator = branchToIndicator(branchName);	
	}
	
	private void getCurrentBranchAndIndicators(){
		GitCmdRunner cmdRunner;

		// Get git branch name
		cmdRunner = new GitCurrentBranchCmd();
		// symbolic-ref -q HEAD prints refs/heads/<name>; the fields are updated only when the
		// command exits with 0.
		cmdRunner.go();
		if(cmdRunner.getGitState() == GitState.DONE){
			GitCurrentBranchCmd branch = (GitCurrentBranchCmd)cmdRunner;
			branchIndicator = branch.getBranchIndicator();
			branchName = branch.getBranchName();
		}
		
		// Check for unstaged changes
		cmdRunner = new GitUnstagedModifiedCmd();
		cmdRunner.go();
		GitUnstagedModifiedCmd unstaged = (GitUnstagedModifiedCmd)cmdRunner;
		// With --quiet, git diff-files reports differences through a nonzero exit code; a process
		// that never started leaves the code at -1, which also counts as changed.
		if(unstaged.getExitCode() != 0)
			unstagedChanges = true;

		// Checked for staged changes.
		cmdRunner = new GitStagedModifiedCmd();
		cmdRunner.go();
		GitStagedModifiedCmd staged = (GitStagedModifiedCmd)cmdRunner;
		if(staged.getExitCode() != 0)
			stagedChanges = true;
		
		// The modified marker is added once even when both staged and unstaged changes exist.
		if(stagedChanges || unstagedChanges)
			branchIndicator += unstaged.BRANCH_INDICATOR_MODIFIED;

	}
	
	/**
	 * rev-parse HEAD yields the full hash, which findByHash matches against the commit list.
	 */
	private void getCurrentRevision(){
		String hash = null;
		GitCurrentCommitCmd currentCommit = new GitCurrentCommitCmd();
		currentCommit.go();
		hash = currentCommit.getCommitHash();
		logDebug("Current Commit Hash is: " + hash);
		
		findByHash(hash);
	}

	/**
	 * Takes the first commit, oldest first, whose hash starts with the given text, and copies its
	 * number, date and hash. With no match, the date becomes the current time and revision and
	 * hash come from the fallback branches below.
	 */
	private void findByHash(String hash){
		Commit found = null;
		for(Commit c : commits){
			if(c.getHash().startsWith(hash)){
				found = c;
				logDebug("Found commit : " + c.longString());
				break;
			}
		}

		if(found == null){
			// Formats the current time, for example as 2020-01-31 14:05:09.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			if(findHash == null){
				// Commits are numbered offset+1 through offset+N, so 100 commits give 17045 to
				// 17144, and this fallback equals 17144.
				revision = "" + (GIT_REVS_BEFORE_START + this.commits.size());
				this.hash = "badface";
				logDebug("Using commit size: " + this.revision);
			}else{
				// A requested hash that is not found gets the fixed unknown build number, 999999.
				logError("Didn't find commit: " + findHash);			
				revision = "" + BUILD_NUMBER_UNKNOWN;
				this.hash = "badface2";			
			}
		}else{
			revision = "" + found.getCommit();
			date = found.getDate();
			this.hash = found.getHash();
		}
	}
	
	private void getCommits(){
		GitCmdRunner runner = new GitCommitListCmd();
		runner.go();
		
		if(runner.getGitState() == GitState.DONE){
			commits = ((GitCommitListCmd)runner).getCommits();
		}else{
			logError("Unable to get git commits");
			throw new BuildException("Unable to get the list of commits, turn on verbose=true and try again");
		}
	}
	
	/**
	 * Case-sensitive substring checks; the first match wins, in the order develop, master,
	 * feature, release, update. origin/develop-feature gives d, and a name with no keyword gives
	 * x.
	 */
	private String branchToIndicator(String branchName){
		String branchIndicator = BRANCH_INDCIATOR_UKNOWN;
		
		if(branchName.contains("develop")){
			branchIndicator = BRANCH_INDCIATOR_DEVELOP;
		}else if(branchName.contains("master")){
			branchIndicator = BRANCH_INDCIATOR_MASTER;
		}else if(branchName.contains("feature")){
			branchIndicator = BRANCH_INDCIATOR_FEATURE;
		}else if(branchName.contains("release")){
			branchIndicator = BRANCH_INDCIATOR_RELEASE; 
		}else if(branchName.contains("update")){
			branchIndicator = BRANCH_INDCIATOR_UPADTE;
		}
				
		return branchIndicator;
	}
	
	/**
	 * WAITING while polling, READY when stdout has data, ERROR on stderr data, a nonzero exit or
	 * an exception, and DONE on exit code 0.
	 */
	enum GitState {WAITING, READY, DONE, ERROR};
	/**
	 * Template for a single git invocation: subclasses supply the command and a line handler and
	 * may override cmdDone. The results stay readable after go returns.
	 */
	private abstract class GitCmdRunner {
		private Process pGit = null;
		BufferedReader gitOut = null;
		BufferedReader gitErr = null;
		GitState gitState = GitState.WAITING;

		/**
		 * Stays -1 until the process exit is observed in setGitState.
		 */
		int gitExitCode = -1;
		
		public int getExitCode(){
			return gitExitCode;
		}
		
		public boolean done(){
			return gitState == GitState.DONE || gitState == GitState.ERROR;
		}
		
		/**
		 * Starts the process and alternates between polling the state and reading stdout until the
		 * state is ERROR or DONE. Stderr is then drained into the log, and the process and readers
		 * are released.
		 */
		public void go(){
			// Let the implementing class know what we're doing
			whatAreWeDoing();
			
			// Create and run the process
			String[] cmd = getCmd();
			
			if(debug){
				String s = "";
				for(String part : cmd)
					s+=(" " + part);
				logDebug("Calling: "+s);
			}

			ProcessBuilder pb = new ProcessBuilder(cmd);
			try{
				pGit = pb.start();
				gitErr = new BufferedReader(new InputStreamReader(pGit.getErrorStream()));
				gitOut = new BufferedReader(new InputStreamReader(pGit.getInputStream()));
				
				// Wait loop.  Keep reading stdout, as it becomes available
				boolean more = false;
				// The flag means "finished": it flips to true on ERROR or DONE and ends the loop.
				while(!more){
					setGitState();

					if(gitState == GitState.ERROR){
						while(gitErr.ready())
							logError(gitErr.readLine());
						more = !more;
					}else if(gitState == GitState.READY){
						// ready() only shows that some characters are buffered; readLine may block
						// until the rest of the line arrives.
						lineAvailable(gitOut.readLine());
					}else if(gitState == GitState.DONE){
						more = !more;
					}
				}

				// Runs after both DONE and ERROR, so parsers can flush a record they are still
				// holding.
				cmdDone();
				while(gitErr.ready())
					logError(gitErr.readLine());

			}catch(Exception e){
				// Exceptions are logged but not rethrown; callers detect a failure through
				// getGitState or getExitCode.
				logError("General exception: " + e.toString());
				e.printStackTrace();
			}finally{
				if(pGit != null){
					try{
						pGit.destroy();
					}catch(Exception e){
						logError("Closing git process. ", e);
					}finally{
						pGit = null;
					}
				}
				if(gitOut != null){
					try{
						gitOut.close();
					}catch(Exception e){
						logError("Closing git standard out.", e);
					}finally{
						gitOut = null;
					}
				}
				if(gitErr != null){
					try{
						gitErr.close();
					}catch(Exception e){
						logError("Closing git error out.", e);
					}finally{
						gitErr = null;
					}
				}
			}
		}
		
		public GitState getGitState(){
			return gitState;
		}		
		
		// What are we doing
		protected abstract void whatAreWeDoing();
		// Get the Git Cmd
		protected abstract String[] getCmd();
		// Line was received on the output 
		protected abstract void lineAvailable(String line);
		
		// The command is done	
		protected void cmdDone(){
			logDebug("Git Cmd Done");
		}
		
		/**
		 * Checks, in order, stdout readiness, stderr readiness and process exit, sleeping 5 ms
		 * between rounds while still waiting. A null process counts as DONE.
		 */
		private void setGitState(){
			if(pGit != null){
				gitState = GitState.WAITING;
				boolean done = false;
				while(gitState == GitState.WAITING && !done){
					done = true;
					try{
						if(gitOut.ready()){
							gitState = GitState.READY;
							return;
						}else if(gitErr.ready()){
							gitState = GitState.ERROR;
							return;
						}
					}catch(Exception e){
						logError("setState() output", e);
						gitState = GitState.ERROR;
					}
					
					try{
						// exitValue throws while git is still running; that exception is the
						// signal to keep waiting.
						gitExitCode = pGit.exitValue();
						logDebug("Git has exited: " + gitExitCode);
						if(gitExitCode != 0)
							gitState = GitState.ERROR;
						else
							gitState = GitState.DONE;
					}catch(Exception e){
						logDebug("Waiting on Git");
					}

					if(gitState == GitState.WAITING){
						done = false;
						try{
							Thread.sleep(5);
						}catch(Exception e){
							logError("Waiting WTF!", e);
						}
					}
				}
			}else{
				gitState = GitState.DONE;
			}
		}
	}
	
	/**
	 * The parser expects, with blank lines removed: a commit header, an optional Merge line,
	 * Author, Date, then the message.
	 */
	enum CommitReadState {HASH, MERGE, AUTHOR, DATE, COMMENT};
	private class GitCommitListCmd extends GitCmdRunner {
		final String CMD = "log";
		public final String GIT_START_DATE = "2015-11-12T00:00:00-7:00";
		public final String ONELINE_OPTION = "--pretty=oneline";
		public final String REMOTE_BUILD = "--remotes=origin";
		/**
		 * --all covers every ref, and --reverse with --date-order lists the oldest first, so
		 * numbers rise over time.
		 */
		final String[] CMD_WITH_OPTIONS = new String[]{GIT_CMD, "--no-pager", CMD, "--since=" + GIT_START_DATE, "--all", "--date-order", "--reverse"};
		private CommitReadState state = CommitReadState.HASH;
		private List<Commit> commits = new LinkedList<Commit>();
		private Commit commit = null;
		
		public List<Commit> getCommits(){
			return commits;
		}
		
		protected void whatAreWeDoing(){
			logDebug("Getting the list of commits in the repo");
		}
		
		protected String[] getCmd(){
			String[] cmd = null;
			
			if(!multiLine){
				cmd = new String[CMD_WITH_OPTIONS.length + 1];
				for(int i = 0; i < CMD_WITH_OPTIONS.length; i++)
					cmd[i] = CMD_WITH_OPTIONS[i];
				cmd[CMD_WITH_OPTIONS.length] = ONELINE_OPTION;
			}else{
				cmd = CMD_WITH_OPTIONS;
			}

			return cmd;
		}
		
		protected void lineAvailable(String line){
			// Blank lines are dropped, so the state machine only ever sees non-empty lines.
			if(line.isEmpty())
				return;
			
			if(!multiLine){
				// A commit is stored only when the next one starts; cmdDone stores the last one.
				if(commit != null){
					commits.add(commit);
					logDebug(commit.toString());
				}
				
				int n = line.indexOf(" ");
				commit = new Commit();
				// The count of commits already stored plus the offset plus one, so the first line
				// gets 17045.
				commit.setCommit(commits.size() + GIT_REVS_BEFORE_START + 1);
				// Oneline format is "<hash> <subject>", split at the first space.
				commit.setHash(line.substring(0, n));
				commit.addComment(line.substring(n+1));
				return;
			}
			
			int n;
			
			switch(state){
				case HASH:
					if(line.startsWith("commit")){
						if(commit != null){
							commits.add(commit);
							logDebug(commit.toString());
						}
						n = line.indexOf(" ");
						commit = new Commit();
						commit.setCommit(commits.size() + GIT_REVS_BEFORE_START + 1);
						commit.setHash(line.substring(n+1));
						state = CommitReadState.MERGE;
					}else{
						// Message lines after the first arrive in HASH state and are appended to
						// the current commit.
						commit.addComment(line);
					}
					break;
				// With no break, a line that is not a Merge line falls through and is read as the
				// Author line.
				case MERGE:
					state = CommitReadState.AUTHOR;
					if(line.startsWith("Merge")){
						n = line.indexOf(" ");
						commit.setMerge(line.substring(n+1));
						break;
					}
				case AUTHOR:
					// Keeps the text after the first colon, so "Date:   Tue 10:15" yields "Tue
					// 10:15" after trimming.
					n = line.indexOf(":");
					commit.setAuthor(line.substring(n+1));
					state = CommitReadState.DATE;
					break;
				case DATE:
					n = line.indexOf(":");
					commit.setDate(line.substring(n+1));
					state = CommitReadState.COMMENT;
					break;
				case COMMENT:
					commit.addComment(line);
					// Only the first message line is read here; the parser then waits for the next
					// header.
					state = CommitReadState.HASH;
					break;
				default:
					break;
			}

		}	
		
		@Override
		protected void cmdDone(){
			// The last commit has no following header, so it is stored here.
			if(commit != null){
				logDebug("Adding straggler commit: " + commit.longString());
				commits.add(commit);
				commit = null;
			}
		}
	}

	/**
	 * Holds one parsed log entry; every setter trims its input, and the number is assigned by the
	 * parser.
	 */
	private class Commit {
		private int commit = 0;
		private String hash = null;
		private String merge = null;
		private String author = null;
		private String date = null;
		private String comment = null;

		public void setCommit(int value){
			commit = value;
		}
		public int getCommit(){
			return commit;
		}
		
		public void setHash(String value){
			hash = value.trim();
		}
		public String getHash(){
			return hash;
		}
		
		public void setMerge(String value){
			merge = value.trim();
		}
		public String getMerge(){
			return merge;
		}
		
		public void setAuthor(String value){
			author = value.trim();
		}
		public String getAuthor(){
			return author;
		}
		
		public void setDate(String value){
			date = value.trim();
		}
		public String getDate(){
			return date;
		}
		
		public void addComment(String value){
			value = value.trim();
			if(comment == null){
				comment = value;
			}else{
				// Comment lines are joined with newlines in the order they arrive.
				comment += ("\n" + value);
			}
		}
		public String getComment(){
			return comment;
		}
		
		public String toString(){

			// Shows the first 7 hash characters unless longHash is set.
			return commit + " " + (longHash? hash : hash.substring(0, 7)) + " " + comment;
		}
		
		public String longString(){
			StringBuilder s = new StringBuilder("\nCommit : "+commit);
			s.append("\nHash   : "+hash);
			if(merge != null)
				s.append("\nMerge  : "+merge);
			s.append("\nAuthor : "+author);
			s.append("\nDate   : "+date);
			s.append("\n"+comment);
			return s.toString();
		}
	}
	
	/**
	 * Finds the branch name
	 */
	private class GitCurrentBranchCmd extends GitCmdRunner {
		final String CMD = "symbolic-ref";
		final String[] CMD_WITH_OPTIONS = new String[]{GIT_CMD, CMD, "-q", "HEAD"};
		private String branchIndicator = BRANCH_INDCIATOR_UKNOWN;
		private String branchName = "Uknown";
		
		public String getBranchIndicator(){
			return branchIndicator;
		}
		
		public String getBranchName(){
			return branchName;
		}
		
		protected void whatAreWeDoing(){
			logDebug("Getting current branch.");
		}
		
		protected String[] getCmd(){
			return CMD_WITH_OPTIONS;
		}
		
		protected void lineAvailable(String line){
			// Drops the 11 characters of "refs/heads/", so refs/heads/feature/login becomes
			// feature/login.
			branchName = line.substring(11);
			logDebug("BranchName: " + branchName);
			
			// The third path segment, such as feature, is only logged; the indicator comes from
			// the full name.
			String branchType = line.split("/")[2].toLowerCase();
			logDebug("BranchType: " + branchType);
			branchIndicator = branchToIndicator(branchName);
		}

	}
	
	private class GitBranchContainsCmd extends GitCmdRunner {
		final String CMD = "branch";
		/**
		 * -r limits the result to remote-tracking branches; the hash is appended as the last
		 * argument.
		 */
		final String[] CMD_WITH_OPTIONS = new String[]{GIT_CMD, CMD, "-r", "--contains"};
		private String hash = null;
		private List<String> branches = new ArrayList<String>();
		
		public List<String> getBranchList(){
			return branches;
		}
		
		public void setCommitHash(String hash){
			this.hash = hash;
		}
		
		protected void whatAreWeDoing(){
			logDebug("Getting list of branches that contains the hash: " + hash);
		}
		
		protected String[] getCmd(){
			String[] cmd = new String[CMD_WITH_OPTIONS.length + 1];
			for(int i = 0; i < CMD_WITH_OPTIONS.length; i++){
				cmd[i] = CMD_WITH_OPTIONS[i];
			}
			cmd[CMD_WITH_OPTIONS.length] = hash;
			return cmd;
		}
		
		protected void lineAvailable(String line){
			// Strips the "* " marker that git puts before the current branch.
			if(line.startsWith("*"))
				line = line.substring(2);
			logDebug("Hash is in: " + line);
			// Entries are trimmed, so "  origin/develop" is stored as origin/develop.
			branches.add(line.trim());
		}

	}

	private class GitUnstagedModifiedCmd extends GitCmdRunner {
		final String CMD = "diff-files";
		/**
		 * With --quiet, no output is expected; the result is the exit code.
		 */
		final String[] CMD_WITH_OPTIONS = new String[]{GIT_CMD, CMD, "--quiet", "--ignore-submodules"};
		private List<String> changes = new LinkedList<String>();
		public final String BRANCH_INDICATOR_MODIFIED = "c";
		
		protected void whatAreWeDoing(){
			logDebug("Checking for unstaged changes");
		}
		
		protected String[] getCmd(){
			return CMD_WITH_OPTIONS;
		}
		
		protected void lineAvailable(String line){
			changes.add(line);
			logDebug(line);
		}

		public List<String> getChanges(){
			return changes;
		}
	}

	private class GitStagedModifiedCmd extends GitCmdRunner {
		final String CMD = "diff-index";
		/**
		 * --cached HEAD compares the index with the HEAD commit, which finds staged changes.
		 */
		final String[] CMD_WITH_OPTIONS = new String[]{GIT_CMD, CMD, "--quiet", "--cached", "HEAD", "--ignore-submodules"};
		private List<String> changes = new LinkedList<String>();

		protected void whatAreWeDoing(){
			logDebug("Checking for staged changes");
		}
		
		protected String[] getCmd(){
			return CMD_WITH_OPTIONS;
		}
		
		protected void lineAvailable(String line){
			changes.add(line);
			logDebug(line);
		}

		public List<String> getChanges(){
			return changes;
		}
	}
	
	private class GitCurrentCommitCmd extends GitCmdRunner {
		final String CMD = "rev-parse";
		final String[] CMD_WITH_OPTIONS = new String[]{GIT_CMD, CMD, "HEAD"};
		private String commitHash = null;
		
		public String getCommitHash(){
			return commitHash;
		}
		
		protected void whatAreWeDoing(){
			logDebug("Getting the current head commit on the current branch");
		}
		
		protected String[] getCmd(){
			return CMD_WITH_OPTIONS;
		}
		
		protected void lineAvailable(String line){
			// rev-parse HEAD prints a single line, and the last line received is kept.
			commitHash = line;
		}

	}	
}
