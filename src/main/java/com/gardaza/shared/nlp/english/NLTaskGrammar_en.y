/*
 * English task grammar for NLTaskParser_en. yytask_en_Parser.java beside this file is bison's
 * output, committed so the build needs no bison. After editing this file run, in this folder:
 *     bison -o yytask_en_Parser.java NLTaskGrammar_en.y
 * The lexer (NLTaskParser_en) hands over NLToken values; the actions fill its parsedObjects.
 */
%language "Java"
%define api.package {com.gardaza.shared.nlp.english}
%define api.parser.class {yytask_en_Parser}
%define api.parser.public
%define api.value.type {Object}

%code imports {
import com.gardaza.shared.nlp.NLToken;
import java.util.HashMap;
}

%code {
  private HashMap<String, Object> result() {
    return ((NLTaskParser_en) yylexer).parsedObjects;
  }

  private static String text(Object token) {
    NLToken t = (NLToken) token;
    return t.string.substring(t.rangeFrom, t.rangeTo).trim();
  }

  private void addText(String key, String value) {
    String old = (String) result().get(key);
    result().put(key, old == null ? value : old + " " + value);
  }

  private void setDate(String key, Object token) {
    NLToken t = (NLToken) token;
    result().put(key, t.value);
    result().put(key + "HasTime", t.hasTime());
  }

  /** A lone date is the due date; with a second one the first becomes the start. */
  private void addDate(Object token) {
    HashMap<String, Object> r = result();
    if (r.containsKey("dueDate") && !r.containsKey("startDate")) {
      r.put("startDate", r.get("dueDate"));
      r.put("startDateHasTime", r.get("dueDateHasTime"));
    }
    setDate("dueDate", token);
  }
}

/* DATE_WITH_DURATION is a date in a text that also holds a duration; TOKEN_261 is never sent */
%token WORD 258 DATE 259 DATE_WITH_DURATION 260 TOKEN_261 261 DURATION 262 REMIND 263
%token TO 264 OF 265 ABOUT 266 AT 267 ON 268 BY 269 BEFORE 270 FROM 271 STARTING 272
%token THRU 273 THROUGH 274 UNTIL 275 DUE 276 MARKER 277

/* words and location take every following word; a prefix takes the date that follows it */
%expect 9

%%

sentence : %empty
         | sentence phrase
         ;

phrase : words                      { addText("description", (String) $1); }
       | AT words                   { addText("location", (String) $2); }
       | REMIND                     { }
       | REMIND TO                  { }
       | startprefix anydate        { setDate("startDate", $2); }
       | dueprefix anydate          { setDate("dueDate", $2); }
       | DATE                       { addDate($1); }
       | DATE_WITH_DURATION         { setDate("startDate", $1); }
       | durationprefix DURATION    { result().put("duration", ((NLToken) $2).value); }
       | DURATION                   { result().put("duration", ((NLToken) $1).value); }
       | AT                         { addText("description", text($1)); }
       | startprefix                { addText("description", text($1)); }
       | dueprefix                  { addText("description", text($1)); }
       | durationprefix             { addText("description", text($1)); }
       | TOKEN_261                  { addText("description", text($1)); }
       | MARKER                     { addText("description", text($1)); }
       ;

anydate : DATE | DATE_WITH_DURATION ;

words : WORD                        { $$ = text($1); }
      | words WORD                  { $$ = (String) $1 + " " + text($2); }
      ;

startprefix : ON | FROM | STARTING ;

dueprefix : DUE | BY | BEFORE | TO | THRU | THROUGH | UNTIL ;

durationprefix : OF | ABOUT ;

%%
