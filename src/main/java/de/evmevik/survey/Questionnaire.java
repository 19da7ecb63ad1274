/*
 * Data holder for one questionnaire, read through getters. The constructor starts version at 0
 * with an empty sets list, while questionnaireName stays null until assigned, so getName and
 * toString can show null.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A questionnaire with its questions and answer fields, both kept in insertion order, plus its
 * variable names and sets.
 */
public class Questionnaire {
    public final LinkedHashMap<Integer, Question>   questions   = new LinkedHashMap<>();
    public final LinkedHashMap<String, QuestionId> answerFields = new LinkedHashMap<>();
    final int                         id;
    final ArrayList<String>           variables = new ArrayList<>();
    int questionOrderCount = 0;
    final ArrayList sets;
    String questionnaireName;
    Integer version;

    Questionnaire(int id) {
        this.version = 0;
        this.sets = new ArrayList();
        this.id = id;
    }

    public String getName() {
        return this.questionnaireName;
    }

    public int getId() {
        return this.id;
    }

    public Integer getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        // Prints counts only, not the questions themselves; each question's own toString gives the
        // detail.
        String result = "Q: "+id;
        result += "\n- Fragebogen-Name: "+ questionnaireName;
        result += "\n- Version: "+version;
        result += "\n- "+questions.size()+" Frage(n)";
        result += "\n- "+answerFields.size()+" Antwortfeld(er)";
        return result;
    }
}
