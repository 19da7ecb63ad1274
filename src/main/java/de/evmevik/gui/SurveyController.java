/*
 * Turns survey state changes into HTML pages in the main window. Each show method sets the
 * AppState, enables a menu index, has the runner render a page and passes it to saveAndShow.
 * saveAndShow writes the page to the index file and then asks the display thread to load it.
 * Background work reports progress through handleMessage as numeric codes, which are mapped to
 * JavaScript calls on the current page through runScript, or to small Runnable tasks posted with
 * asyncExec. Every window access casts windowRef.get(), so the window must still be alive when a
 * method runs.
 */
package de.evmevik.gui;

import de.evmevik.survey.AppState;
import de.evmevik.survey.CommonUtils;
import de.evmevik.survey.ExportFilter;
import de.evmevik.survey.Exporter;
import de.evmevik.survey.Interviewer;
import de.evmevik.survey.PageTemplates;
import de.evmevik.survey.PlaybackOptions;
import de.evmevik.survey.ProgressListener;
import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.SurveyRunner;
import de.evmevik.survey.Translator;

import java.lang.ref.WeakReference;
import java.util.Locale;

class SurveyController implements ProgressListener {

	/**
	 * A weak reference does not keep the window alive; get() returns null once the window has been
	 * collected.
	 */
	final WeakReference windowRef;
	
	SurveyController(MainWindow forWindow) {
		this.windowRef = new WeakReference(forWindow);
	}

	/**
	 * Synchronized because it is called both from the display thread and from upload threads, and
	 * every page goes to the same index URL. The file is written on the caller's thread; only the
	 * browser's URL change is posted to the display thread.
	 */
	synchronized void saveAndShow(String surveyHtml) {
		surveyHtml = CommonUtils.fixMultimediaPaths(surveyHtml);
		String url = SurveyConfig.getInstance().getIndexUrl();
		CommonUtils.writeTextFile(url, surveyHtml);
		((MainWindow) windowRef.get()).browser
				.getDisplay().asyncExec(
						new SetUrlTask(this, url));
	}
	
	/**
	 * The script runs later on the display thread, against whatever page is loaded at that moment.
	 */
	void runScript(String js) {
		((MainWindow) windowRef.get()).browser
				.getDisplay().asyncExec(
						new ExecuteScriptTask(this, js));
	}
	
	/**
	 * The second argument to progressPage names a task, which the page template receives along
	 * with the translated headline.
	 */
	void startSurveyExtraction() {
		PageTemplates pt = new PageTemplates();
		String updatePage = pt.progressPage(Translator.getInstance().translateKey("extractingSurvey"), "startExtractSurveyTask");
		saveAndShow(updatePage);
	}
	
	/**
	 * Wraps a bare code in a new PlaybackOptions with default fields, so all codes go through one
	 * switch.
	 */
	@Override
	public void handleEmptyMessage(int what) {
		PlaybackOptions msg = new PlaybackOptions();
		msg.what = what;
		handleMessage(msg);
	}
	
	/**
	 * Dispatches on msg.what. Codes 2, 12, 53, 55 and 71 update the progress bar from msg.percent.
	 * Codes 30 to 32 are ignored silently, and unknown codes are only logged.
	 */
	@Override
	public void handleMessage(PlaybackOptions msg) {
		SurveyConfig config = SurveyConfig.getInstance();
		Translator translator = Translator.getInstance();
		switch(msg.what) {
			case 1:
				CommonUtils.logInfo("processMessage: MSG_REFRESHING_QUOTAS_START");
				config.setState(AppState.refreshingQuotas);
				PageTemplates pt = new PageTemplates();
				String updatePage = pt.progressPage(Translator.getInstance().translateKey("refreshing_quotas"), "startRefreshQuotasTask");
				saveAndShow(updatePage);
				break;
			case 2:
				runScript("setProgress(" + msg.percent + ");");
				break;
			case 3:
				CommonUtils.logInfo("processMessage: MSG_REFRESHING_QUOTAS_DONE");
				// The state moves off refreshingQuotas before CheckQuotasTask is posted, so its
				// idle check goes on to checkLoginState.
				config.setState(AppState.refreshingQuotasDone);
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new CheckQuotasTask(this));
				break;
			case 10:
				runScript(String.format("$('#progress_headline').text('%s')", 
						translator.translateKey("collectingResults")));
				break;
			case 11:
				runScript(String.format("$('#progress_headline').text('%s')", 
						translator.translateKey("collectingAndUploadingResults")));
				break;
			case 12:
			case 53:
			case 55:
			case 71:
				runScript("setProgress(" + msg.percent + ");");
				break;
			case 13:
				runScript(String.format("$('#progress_headline').text('%s')", 
						translator.translateKey("exportCreateResultsFile")));
				break;
			case 14:
				runScript("$('#exportConfig').hide(); $('.buttons').hide(); $('#progress').show();");
				break;
			// Codes 15, 17 and 18 post different task classes, but each ends in the same
			// startExport call.
			case 15: 
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ResultsExportTask(this, msg));
				break;
			case 17:
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ResultsExportRetryTask(this, msg));
				break;
			case 18:
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ResultsExportFinalTask(this, msg));
				break;
			// Does nothing unless the runner has autoExport set.
			case 22:
				startUpload();
				break;
			case 30:
			case 31:
			case 32:
				break;
			case 50: 
				CommonUtils.logInfo("processMessage: no survey update available - showing start");
				// The runner's touch() runs on this thread, before the start page is posted to the
				// display thread.
				SurveyConfig.getInstance().getRunner().touch();
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ShowStartAfterUpdateTask(this));
				break;
			case 51: {
				String partialsInfo = "";
				// The partials note is filled only when the questionnaire changed and at least one
				// partial exists; otherwise showUpdateAvailable gets ''.
				if(msg.questionnaireChanged && msg.size > 0) {
					partialsInfo = translator.translatePlural("partialsAvailable", msg.size);
				}
				runScript(String.format(Locale.US, "showUpdateAvailable('%s')", partialsInfo));
				break;
			}
			case 52: 
				CommonUtils.logInfo("processMessage: survey update failed - showing start");
				SurveyConfig.getInstance().getRunner().touch();
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ShowStartAfterFailureTask(this));
				break;
			case 54:
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ShowStartTask(this));
				break;
			case 70:
				// Escaping single quotes keeps msg.text inside the JavaScript string literal.
				runScript("setHeadline('" + CommonUtils.escapeSingleQuote(msg.text) +"');");
				break;
			case 75:
				config.setState(AppState.surveyEnd);
				((MainWindow) windowRef.get()).browser
						.getDisplay().asyncExec(
								new ShowEndTask(this));
				break;
			default:
				CommonUtils.logInfo("unimplemented message " + msg.what);
		}
		
	}
	

	/**
	 * Exports unexported results for the current project, survey and questionnaire on a new
	 * thread, so the caller is not blocked.
	 */
	private void startUpload() {
		SurveyRunner db = SurveyConfig.getInstance().getRunner();
		if(!db.autoExport) {
			return;
		}
		Exporter exporter = new Exporter(null, ExportFilter.unexported, db.projectId, 
			db.surveyId, db.questionnaire.getId()); 
		exporter.verbose = true;
		exporter.setAuto();
		Thread exporterTask = new Thread(exporter);
		exporterTask.start();
	}

	/**
	 * Skips the check while quotas are refreshing, so the progress page stays up.
	 */
	final void checkLoginStateIfIdle() {
		if(SurveyConfig.getInstance().getState() == AppState.refreshingQuotas) {
			return;
		}
		checkLoginState();
	}
	
	/**
	 * Decides between the login mask and the survey start.
	 */
	void checkLoginState() {
		SurveyRunner db = SurveyConfig.getInstance().getRunner();
		// With no interviewers registered, a default Interviewer is assigned, so the login step is
		// skipped.
		if(db.interviewers.size() == 0) {
			db.interviewer = new Interviewer();
		}
		if(db.interviewer == null) {
			showLogin();
			return;
		}
		showSurveyStart();
	}
	
	void showLogin() {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.loginMask);
		MainWindow window = (MainWindow) windowRef.get();
		window.enableMenu(1);
		String login = config.getRunner().renderLogin();
		saveAndShow(login);
	}
	
	/**
	 * The survey menu is rebuilt before menu index 2 is enabled and the start page is rendered.
	 */
	void showSurveyStart() {
		((MainWindow) windowRef.get()).rebuildSurveyMenu();
		SurveyConfig.getInstance().setState(AppState.surveyStart);
		((MainWindow) windowRef.get()).enableMenu(2);
		String surveyStart = SurveyConfig.getInstance().getRunner().renderStart();
		saveAndShow(surveyStart);
	}
	
	/**
	 * startNewSurvey runs before rendering, so the first page of a fresh run is shown.
	 */
	void showInSurvey() {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.inSurvey);
		((MainWindow) windowRef.get()).enableMenu(3);
		SurveyRunner runner = config.getRunner();
		runner.startNewSurvey();
		String surveyPage = config.getRunner().renderSurvey();
		saveAndShow(surveyPage);
	}
	
	/**
	 * UploadTask runs on its own thread; its call back into saveAndShow is serialized by that
	 * method's lock.
	 */
	void uploadAsync(String rawAnswers) {
		new Thread(new UploadTask(this, rawAnswers)).start();
	}

	/**
	 * Steps the runner back one page and re-renders it, without changing the state or the menu.
	 */
	void resumeSurvey() {
		SurveyConfig config = SurveyConfig.getInstance();
		SurveyRunner runner = config.getRunner();
		runner.goBack();
		String surveyPage = runner.renderSurvey();
		saveAndShow(surveyPage);
	}
	
	/**
	 * Re-renders the runner's current page, with no change to the state or the menu.
	 */
	void showInSurveyPage() {
		SurveyRunner runner = SurveyConfig.getInstance().getRunner();
		String surveyPage = runner.renderSurvey();
		saveAndShow(surveyPage);
	}
	
	void showStatistic() {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.statistic);
		((MainWindow) windowRef.get()).enableMenu(4);
		String stats = config.getRunner().renderResults();
		saveAndShow(stats);
	}
	
	void showAbout() {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.about);
		((MainWindow) windowRef.get()).enableMenu(5);
		String about = config.getRunner().renderAbout();
		saveAndShow(about);
	}
	
	void showSettings() {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.settings);
		((MainWindow) windowRef.get()).enableMenu(9);
		String settings = config.getRunner().renderSettings();
		saveAndShow(settings);
	}
	
	/**
	 * exportType and query are passed unchanged to the runner's renderExport.
	 */
	void startExport(String exportType, String query) {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.export);
		((MainWindow) windowRef.get()).enableMenu(6);
		String exportPage = config.getRunner().renderExport(exportType, query);
		saveAndShow(exportPage);
	}
	
	void showPartials(String selected) {
		SurveyConfig config = SurveyConfig.getInstance();
		config.setState(AppState.partials);
		((MainWindow) windowRef.get()).enableMenu(7);
		String partials = config.getRunner().renderPartials(selected);
		saveAndShow(partials);
	}
	
	/**
	 * If loadPartial returns false, nothing changes and no page is shown.
	 */
	void continueSurvey(String tan, String uniqueId) {
		SurveyConfig config = SurveyConfig.getInstance();
		SurveyRunner runner = config.getRunner();
		if(runner.loadPartial(tan, uniqueId)) {
			config.setState(AppState.inSurvey);
			((MainWindow) windowRef.get()).enableMenu(3);
			String currentPage = runner.renderSurvey();
			saveAndShow(currentPage);
		}
	}
	
	/**
	 * Enables menu index 0 and shows a progress page for the "doSurveyUpdate" task, without
	 * setting an AppState.
	 */
	void startSurveyUpdate() {
		((MainWindow) windowRef.get()).enableMenu(0);
		String updatePage = new PageTemplates().progressPage(Translator.getInstance().translateKey("downloadingNewVersion"), "doSurveyUpdate");
		saveAndShow(updatePage);
	}
}
