/*
 * English event grammar for NLEventParser_en. yyevent_en_Parser.java beside this file is bison's
 * output, committed so the build needs no bison. After editing this file run, in this folder:
 *     bison -o yyevent_en_Parser.java NLEventGrammar_en.y
 * The lexer (NLEventParser_en) hands over NLToken values; the actions fill its parsedObjects.
 */
%language "Java"
%define api.package {com.gardaza.shared.nlp.english}
%define api.parser.class {yyevent_en_Parser}
%define api.parser.public
%define api.value.type {Object}

%code imports {
import com.gardaza.shared.nlp.NLToken;
import java.util.HashMap;
}

%code {
  private HashMap<String, Object> result() {
    return ((NLEventParser_en) yylexer).parsedObjects;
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

  /** The first date starts the event, a later one ends it. */
  private void addDate(Object token) {
    setDate(result().containsKey("startDate") ? "endDate" : "startDate", token);
  }
}

%token WORD 258 DATE 259 DURATION 260 AT 261 ON 262 FROM 263 STARTING 264
%token TO 265 THRU 266 THROUGH 267 UNTIL 268 MARKER 269

/* words and location take every following word; a prefix takes the date that follows it */
%expect 5

%%

sentence : %empty
         | sentence phrase
         ;

phrase : words                  { addText("description", (String) $1); }
       | AT words               { addText("location", (String) $2); }
       | startprefix DATE       { setDate("startDate", $2); }
       | endprefix DATE         { setDate("endDate", $2); }
       | DATE                   { addDate($1); }
       | DURATION               { result().put("duration", ((NLToken) $1).value); }
       | AT                     { addText("description", text($1)); }
       | startprefix            { addText("description", text($1)); }
       | endprefix              { addText("description", text($1)); }
       | MARKER                 { addText("description", text($1)); }
       ;

words : WORD                    { $$ = text($1); }
      | words WORD              { $$ = (String) $1 + " " + text($2); }
      ;

startprefix : ON | FROM | STARTING ;

endprefix : TO | THRU | THROUGH | UNTIL ;

%%
