/*
 * Renders three HTML pages by filling TemplateEngine templates, loaded through CommonUtils, with
 * translated strings from Translator and settings from SurveyConfig. The survey selection page
 * renders the row template once per survey with a single reused engine and joins the results into
 * the page. The selection and progress pages switch the text direction to rtl when the current
 * language is listed in RtlLanguages. Both also import customer.css when that file exists in the
 * general directory.
 */
package de.evmevik.survey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PageTemplates {

	public PageTemplates() {
	}

	public String loadingPage() {
		Translator translator = Translator.getInstance();
        TemplateEngine template = new TemplateEngine();
		template.template = CommonUtils.loadTemplate("siteLoading01.tpl");
		template.set("css", CommonUtils.loadTemplate("css_animations.css"));
        template.set("status", translator.translateKey("applicationLoading"));
		return template.render();
	}

	public String surveySelectPage() {
		SurveyConfig context = SurveyConfig.getInstance();
		Translator translator = Translator.getInstance();
        TemplateEngine row = new TemplateEngine();
		row.template = CommonUtils.loadTemplate("selectSurveyRow.tpl");
		TextBuilder html = new TextBuilder();

        ArrayList surveys = SurveyConfig.getInstance().getSurveys();
        int i = 0;
        // The raw list is cast to SurveyInfo elements. Position counts from 0 in list order, e.g.
        // the third survey gets 2.
        for (SurveyInfo survey : (ArrayList<SurveyInfo>) surveys) {
            row.clearExceptLayout();
            row.set("P_ID", survey.getTenantId());
            row.set("S_ID", survey.getSurveyId());
            row.set("name", survey.getSurveyName());
            row.setInt("position", i++);
            row.set("strMandant", translator.translateKey("mandant"));
            row.set("mandant", survey.getTenantName());
            row.set("strExportTime", translator.translateKey("exportTime"));
            row.set("exportTime", survey.getExportTime());
            html.append(row.render());
        }

        // An empty list replaces the row area with the translated no_surveys_available text.
        if (surveys.size() == 0) {
            html.clear();
            html.append(translator.translateKey("no_surveys_available"));
        }

		TemplateEngine template = new TemplateEngine();
		template.template = CommonUtils.loadTemplate("siteSelectSurvey.tpl");
		template.set("osname", context.systemInfo.getPlatform());
        template.set("surveyrows", html.toString());
        template.set("str_select_survey_headline", translator.translateKey("selectSurveyHeadline"));
        template.set("btnDeleteSurveys", translator.translateKey("btn_delete_surveys"));
        template.set("ok", translator.translateKey("ok"));
        template.set("cancel", translator.translateKey("cancel"));
		// The menu is set only in debug mode; otherwise that key stays unset.
		if (context.isDebugMode()) {
            String hamburgerMenu = CommonUtils.loadHamburgerMenu();
			template.set("hamburgemenu", hamburgerMenu);
        }
        if (new File(context.getGeneralDir(),"customer.css").exists())
            template.set("css", "@import \"./general/customer.css\";\n");
        template.set("appLogo", CommonUtils.appLogoTag());
        // Defaults to ltr and is overwritten only when the language is in RTL_LANGUAGES.
        template.set("baseDirection","ltr");
        if (Arrays.asList(RtlLanguages.RTL_LANGUAGES).contains(translator.getLanguage())) {
            template.set("baseDirection", "rtl");
        }
        String fixPwd =translator.translateKey("fix_password");
        template.set("fix_password",fixPwd);
        // The translated fix_password text is passed as the format argument of the confirmation
        // message, so both show the same wording.
        template.set("delete_confirm_fix_password1",translator.translateFormat("delete_confirm_fix_password1",fixPwd));
        return template.render();
	}

	public String progressPage(String headline, String cmdOnload) {
		SurveyConfig context = SurveyConfig.getInstance();
		Translator translator = Translator.getInstance();
        TemplateEngine template = new TemplateEngine();
		template.template = CommonUtils.loadTemplate("siteProgress.tpl");
		template.set("headline", headline);
		// The onload command is inserted exactly as given by the caller.
		template.set("commandOnload", cmdOnload);
		template.set("appLogo", CommonUtils.appLogoTag());
        template.set("baseDirection","ltr");
        if (Arrays.asList(RtlLanguages.RTL_LANGUAGES).contains(translator.getLanguage())) {
            template.set("baseDirection", "rtl");
        }
        if (new File(context.getGeneralDir(),"customer.css").exists())
            template.set("css", "@import \"./general/customer.css\";\n");
        return template.render();
	}

}
