/* A Bison parser, made by GNU Bison 3.8.2.  */

/* Skeleton implementation for Bison LALR(1) parsers in Java

   Copyright (C) 2007-2015, 2018-2021 Free Software Foundation, Inc.

   This program is free software: you can redistribute it and/or modify
   it under the terms of the GNU General Public License as published by
   the Free Software Foundation, either version 3 of the License, or
   (at your option) any later version.

   This program is distributed in the hope that it will be useful,
   but WITHOUT ANY WARRANTY; without even the implied warranty of
   MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the
   GNU General Public License for more details.

   You should have received a copy of the GNU General Public License
   along with this program.  If not, see <https://www.gnu.org/licenses/>.  */

/* As a special exception, you may create a larger work that contains
   part or all of the Bison parser skeleton and distribute that work
   under terms of your choice, so long as that work isn't itself a
   parser generator using the skeleton or a modified version thereof
   as a parser skeleton.  Alternatively, if you modify or redistribute
   the parser skeleton itself, you may (at your option) remove this
   special exception, which will cause the skeleton and the resulting
   Bison output files to be licensed under the GNU General Public
   License without this special exception.

   This special exception was added by the Free Software Foundation in
   version 2.2 of Bison.  */

/* DO NOT RELY ON FEATURES THAT ARE NOT DOCUMENTED in the manual,
   especially those whose name start with YY_ or yy_.  They are
   private implementation details that can be changed or removed.  */

package com.gardaza.shared.nlp.english;



import java.text.MessageFormat;
import java.util.ArrayList;
/* "%code imports" blocks.  */
/* "NLTaskGrammar_en.y":13  */

import com.gardaza.shared.nlp.NLToken;
import java.util.HashMap;

/* "yytask_en_Parser.java":50  */

/**
 * A Bison parser, automatically generated from <tt>NLTaskGrammar_en.y</tt>.
 *
 * @author LALR (1) parser skeleton written by Paolo Bonzini.
 */
public class yytask_en_Parser
{
  /** Version number for the Bison executable that generated this parser.  */
  public static final String bisonVersion = "3.8.2";

  /** Name of the skeleton that generated this parser.  */
  public static final String bisonSkeleton = "lalr1.java";






  public enum SymbolKind
  {
    S_YYEOF(0),                    /* "end of file"  */
    S_YYerror(1),                  /* error  */
    S_YYUNDEF(2),                  /* "invalid token"  */
    S_WORD(3),                     /* WORD  */
    S_DATE(4),                     /* DATE  */
    S_DATE_WITH_DURATION(5),       /* DATE_WITH_DURATION  */
    S_TOKEN_261(6),                /* TOKEN_261  */
    S_DURATION(7),                 /* DURATION  */
    S_REMIND(8),                   /* REMIND  */
    S_TO(9),                       /* TO  */
    S_OF(10),                      /* OF  */
    S_ABOUT(11),                   /* ABOUT  */
    S_AT(12),                      /* AT  */
    S_ON(13),                      /* ON  */
    S_BY(14),                      /* BY  */
    S_BEFORE(15),                  /* BEFORE  */
    S_FROM(16),                    /* FROM  */
    S_STARTING(17),                /* STARTING  */
    S_THRU(18),                    /* THRU  */
    S_THROUGH(19),                 /* THROUGH  */
    S_UNTIL(20),                   /* UNTIL  */
    S_DUE(21),                     /* DUE  */
    S_MARKER(22),                  /* MARKER  */
    S_YYACCEPT(23),                /* $accept  */
    S_sentence(24),                /* sentence  */
    S_phrase(25),                  /* phrase  */
    S_anydate(26),                 /* anydate  */
    S_words(27),                   /* words  */
    S_startprefix(28),             /* startprefix  */
    S_dueprefix(29),               /* dueprefix  */
    S_durationprefix(30);          /* durationprefix  */


    private final int yycode_;

    SymbolKind (int n) {
      this.yycode_ = n;
    }

    private static final SymbolKind[] values_ = {
      SymbolKind.S_YYEOF,
      SymbolKind.S_YYerror,
      SymbolKind.S_YYUNDEF,
      SymbolKind.S_WORD,
      SymbolKind.S_DATE,
      SymbolKind.S_DATE_WITH_DURATION,
      SymbolKind.S_TOKEN_261,
      SymbolKind.S_DURATION,
      SymbolKind.S_REMIND,
      SymbolKind.S_TO,
      SymbolKind.S_OF,
      SymbolKind.S_ABOUT,
      SymbolKind.S_AT,
      SymbolKind.S_ON,
      SymbolKind.S_BY,
      SymbolKind.S_BEFORE,
      SymbolKind.S_FROM,
      SymbolKind.S_STARTING,
      SymbolKind.S_THRU,
      SymbolKind.S_THROUGH,
      SymbolKind.S_UNTIL,
      SymbolKind.S_DUE,
      SymbolKind.S_MARKER,
      SymbolKind.S_YYACCEPT,
      SymbolKind.S_sentence,
      SymbolKind.S_phrase,
      SymbolKind.S_anydate,
      SymbolKind.S_words,
      SymbolKind.S_startprefix,
      SymbolKind.S_dueprefix,
      SymbolKind.S_durationprefix
    };

    static final SymbolKind get(int code) {
      return values_[code];
    }

    public final int getCode() {
      return this.yycode_;
    }

    /* Return YYSTR after stripping away unnecessary quotes and
       backslashes, so that it's suitable for yyerror.  The heuristic is
       that double-quoting is unnecessary unless the string contains an
       apostrophe, a comma, or backslash (other than backslash-backslash).
       YYSTR is taken from yytname.  */
    private static String yytnamerr_(String yystr)
    {
      if (yystr.charAt (0) == '"')
        {
          StringBuffer yyr = new StringBuffer();
          strip_quotes: for (int i = 1; i < yystr.length(); i++)
            switch (yystr.charAt(i))
              {
              case '\'':
              case ',':
                break strip_quotes;

              case '\\':
                if (yystr.charAt(++i) != '\\')
                  break strip_quotes;
                /* Fall through.  */
              default:
                yyr.append(yystr.charAt(i));
                break;

              case '"':
                return yyr.toString();
              }
        }
      return yystr;
    }

    /* YYTNAME[SYMBOL-NUM] -- String name of the symbol SYMBOL-NUM.
       First, the terminals, then, starting at \a YYNTOKENS_, nonterminals.  */
    private static final String[] yytname_ = yytname_init();
  private static final String[] yytname_init()
  {
    return new String[]
    {
  "\"end of file\"", "error", "\"invalid token\"", "WORD", "DATE",
  "DATE_WITH_DURATION", "TOKEN_261", "DURATION", "REMIND", "TO", "OF",
  "ABOUT", "AT", "ON", "BY", "BEFORE", "FROM", "STARTING", "THRU",
  "THROUGH", "UNTIL", "DUE", "MARKER", "$accept", "sentence", "phrase",
  "anydate", "words", "startprefix", "dueprefix", "durationprefix", null
    };
  }

    /* The user-facing name of this symbol.  */
    public final String getName() {
      return yytnamerr_(yytname_[yycode_]);
    }

  };


  /**
   * Communication interface between the scanner and the Bison-generated
   * parser <tt>yytask_en_Parser</tt>.
   */
  public interface Lexer {
    /* Token kinds.  */
    /** Token "end of file", to be returned by the scanner.  */
    static final int YYEOF = 0;
    /** Token error, to be returned by the scanner.  */
    static final int YYerror = 256;
    /** Token "invalid token", to be returned by the scanner.  */
    static final int YYUNDEF = 278;
    /** Token WORD, to be returned by the scanner.  */
    static final int WORD = 258;
    /** Token DATE, to be returned by the scanner.  */
    static final int DATE = 259;
    /** Token DATE_WITH_DURATION, to be returned by the scanner.  */
    static final int DATE_WITH_DURATION = 260;
    /** Token TOKEN_261, to be returned by the scanner.  */
    static final int TOKEN_261 = 261;
    /** Token DURATION, to be returned by the scanner.  */
    static final int DURATION = 262;
    /** Token REMIND, to be returned by the scanner.  */
    static final int REMIND = 263;
    /** Token TO, to be returned by the scanner.  */
    static final int TO = 264;
    /** Token OF, to be returned by the scanner.  */
    static final int OF = 265;
    /** Token ABOUT, to be returned by the scanner.  */
    static final int ABOUT = 266;
    /** Token AT, to be returned by the scanner.  */
    static final int AT = 267;
    /** Token ON, to be returned by the scanner.  */
    static final int ON = 268;
    /** Token BY, to be returned by the scanner.  */
    static final int BY = 269;
    /** Token BEFORE, to be returned by the scanner.  */
    static final int BEFORE = 270;
    /** Token FROM, to be returned by the scanner.  */
    static final int FROM = 271;
    /** Token STARTING, to be returned by the scanner.  */
    static final int STARTING = 272;
    /** Token THRU, to be returned by the scanner.  */
    static final int THRU = 273;
    /** Token THROUGH, to be returned by the scanner.  */
    static final int THROUGH = 274;
    /** Token UNTIL, to be returned by the scanner.  */
    static final int UNTIL = 275;
    /** Token DUE, to be returned by the scanner.  */
    static final int DUE = 276;
    /** Token MARKER, to be returned by the scanner.  */
    static final int MARKER = 277;

    /** Deprecated, use YYEOF instead.  */
    public static final int EOF = YYEOF;


    /**
     * Method to retrieve the semantic value of the last scanned token.
     * @return the semantic value of the last scanned token.
     */
    Object getLVal();

    /**
     * Entry point for the scanner.  Returns the token identifier corresponding
     * to the next token and prepares to return the semantic value
     * of the token.
     * @return the token identifier corresponding to the next token.
     */
    int yylex() throws java.io.IOException;

    /**
     * Emit an errorin a user-defined way.
     *
     *
     * @param msg The string for the error message.
     */
     void yyerror(String msg);


  }


  /**
   * The object doing lexical analysis for us.
   */
  private Lexer yylexer;





  /**
   * Instantiates the Bison-generated parser.
   * @param yylexer The scanner that will supply tokens to the parser.
   */
  public yytask_en_Parser(Lexer yylexer)
  {

    this.yylexer = yylexer;

  }



  private int yynerrs = 0;

  /**
   * The number of syntax errors so far.
   */
  public final int getNumberOfErrors() { return yynerrs; }

  /**
   * Print an error message via the lexer.
   *
   * @param msg The error message.
   */
  public final void yyerror(String msg) {
      yylexer.yyerror(msg);
  }



  private final class YYStack {
    private int[] stateStack = new int[16];
    private Object[] valueStack = new Object[16];

    public int size = 16;
    public int height = -1;

    public final void push(int state, Object value) {
      height++;
      if (size == height) {
        int[] newStateStack = new int[size * 2];
        System.arraycopy(stateStack, 0, newStateStack, 0, height);
        stateStack = newStateStack;

        Object[] newValueStack = new Object[size * 2];
        System.arraycopy(valueStack, 0, newValueStack, 0, height);
        valueStack = newValueStack;

        size *= 2;
      }

      stateStack[height] = state;
      valueStack[height] = value;
    }

    public final void pop() {
      pop(1);
    }

    public final void pop(int num) {
      // Avoid memory leaks... garbage collection is a white lie!
      if (0 < num) {
        java.util.Arrays.fill(valueStack, height - num + 1, height + 1, null);
      }
      height -= num;
    }

    public final int stateAt(int i) {
      return stateStack[height - i];
    }

    public final Object valueAt(int i) {
      return valueStack[height - i];
    }

    // Print the state stack on the debug stream.
    public void print(java.io.PrintStream out) {
      out.print ("Stack now");

      for (int i = 0; i <= height; i++) {
        out.print(' ');
        out.print(stateStack[i]);
      }
      out.println();
    }
  }

  /**
   * Returned by a Bison action in order to stop the parsing process and
   * return success (<tt>true</tt>).
   */
  public static final int YYACCEPT = 0;

  /**
   * Returned by a Bison action in order to stop the parsing process and
   * return failure (<tt>false</tt>).
   */
  public static final int YYABORT = 1;



  /**
   * Returned by a Bison action in order to start error recovery without
   * printing an error message.
   */
  public static final int YYERROR = 2;

  /**
   * Internal return codes that are not supported for user semantic
   * actions.
   */
  private static final int YYERRLAB = 3;
  private static final int YYNEWSTATE = 4;
  private static final int YYDEFAULT = 5;
  private static final int YYREDUCE = 6;
  private static final int YYERRLAB1 = 7;
  private static final int YYRETURN = 8;


  private int yyerrstatus_ = 0;


  /**
   * Whether error recovery is being done.  In this state, the parser
   * reads token until it reaches a known state, and then restarts normal
   * operation.
   */
  public final boolean recovering ()
  {
    return yyerrstatus_ != 0;
  }

  /** Compute post-reduction state.
   * @param yystate   the current state
   * @param yysym     the nonterminal to push on the stack
   */
  private int yyLRGotoState(int yystate, int yysym) {
    int yyr = yypgoto_[yysym - YYNTOKENS_] + yystate;
    if (0 <= yyr && yyr <= YYLAST_ && yycheck_[yyr] == yystate)
      return yytable_[yyr];
    else
      return yydefgoto_[yysym - YYNTOKENS_];
  }

  private int yyaction(int yyn, YYStack yystack, int yylen)
  {
    /* If YYLEN is nonzero, implement the default value of the action:
       '$$ = $1'.  Otherwise, use the top of the stack.

       Otherwise, the following line sets YYVAL to garbage.
       This behavior is undocumented and Bison
       users should not rely upon it.  */
    Object yyval = (0 < yylen) ? yystack.valueAt(yylen - 1) : yystack.valueAt(0);

    switch (yyn)
      {
          case 4: /* phrase: words  */
  if (yyn == 4)
    /* "NLTaskGrammar_en.y":64  */
                                    { addText("description", (String) yystack.valueAt (0)); };
  break;


  case 5: /* phrase: AT words  */
  if (yyn == 5)
    /* "NLTaskGrammar_en.y":65  */
                                    { addText("location", (String) yystack.valueAt (0)); };
  break;


  case 6: /* phrase: REMIND  */
  if (yyn == 6)
    /* "NLTaskGrammar_en.y":66  */
                                    { };
  break;


  case 7: /* phrase: REMIND TO  */
  if (yyn == 7)
    /* "NLTaskGrammar_en.y":67  */
                                    { };
  break;


  case 8: /* phrase: startprefix anydate  */
  if (yyn == 8)
    /* "NLTaskGrammar_en.y":68  */
                                    { setDate("startDate", yystack.valueAt (0)); };
  break;


  case 9: /* phrase: dueprefix anydate  */
  if (yyn == 9)
    /* "NLTaskGrammar_en.y":69  */
                                    { setDate("dueDate", yystack.valueAt (0)); };
  break;


  case 10: /* phrase: DATE  */
  if (yyn == 10)
    /* "NLTaskGrammar_en.y":70  */
                                    { addDate(yystack.valueAt (0)); };
  break;


  case 11: /* phrase: DATE_WITH_DURATION  */
  if (yyn == 11)
    /* "NLTaskGrammar_en.y":71  */
                                    { setDate("startDate", yystack.valueAt (0)); };
  break;


  case 12: /* phrase: durationprefix DURATION  */
  if (yyn == 12)
    /* "NLTaskGrammar_en.y":72  */
                                    { result().put("duration", ((NLToken) yystack.valueAt (0)).value); };
  break;


  case 13: /* phrase: DURATION  */
  if (yyn == 13)
    /* "NLTaskGrammar_en.y":73  */
                                    { result().put("duration", ((NLToken) yystack.valueAt (0)).value); };
  break;


  case 14: /* phrase: AT  */
  if (yyn == 14)
    /* "NLTaskGrammar_en.y":74  */
                                    { addText("description", text(yystack.valueAt (0))); };
  break;


  case 15: /* phrase: startprefix  */
  if (yyn == 15)
    /* "NLTaskGrammar_en.y":75  */
                                    { addText("description", text(yystack.valueAt (0))); };
  break;


  case 16: /* phrase: dueprefix  */
  if (yyn == 16)
    /* "NLTaskGrammar_en.y":76  */
                                    { addText("description", text(yystack.valueAt (0))); };
  break;


  case 17: /* phrase: durationprefix  */
  if (yyn == 17)
    /* "NLTaskGrammar_en.y":77  */
                                    { addText("description", text(yystack.valueAt (0))); };
  break;


  case 18: /* phrase: TOKEN_261  */
  if (yyn == 18)
    /* "NLTaskGrammar_en.y":78  */
                                    { addText("description", text(yystack.valueAt (0))); };
  break;


  case 19: /* phrase: MARKER  */
  if (yyn == 19)
    /* "NLTaskGrammar_en.y":79  */
                                    { addText("description", text(yystack.valueAt (0))); };
  break;


  case 22: /* words: WORD  */
  if (yyn == 22)
    /* "NLTaskGrammar_en.y":84  */
                                    { yyval = text(yystack.valueAt (0)); };
  break;


  case 23: /* words: words WORD  */
  if (yyn == 23)
    /* "NLTaskGrammar_en.y":85  */
                                    { yyval = (String) yystack.valueAt (1) + " " + text(yystack.valueAt (0)); };
  break;



/* "yytask_en_Parser.java":584  */

        default: break;
      }

    yystack.pop(yylen);
    yylen = 0;
    /* Shift the result of the reduction.  */
    int yystate = yyLRGotoState(yystack.stateAt(0), yyr1_[yyn]);
    yystack.push(yystate, yyval);
    return YYNEWSTATE;
  }




  /**
   * Parse input from the scanner that was specified at object construction
   * time.  Return whether the end of the input was reached successfully.
   *
   * @return <tt>true</tt> if the parsing succeeds.  Note that this does not
   *          imply that there were no syntax errors.
   */
  public boolean parse() throws java.io.IOException

  {


    /* Lookahead token kind.  */
    int yychar = YYEMPTY_;
    /* Lookahead symbol kind.  */
    SymbolKind yytoken = null;

    /* State.  */
    int yyn = 0;
    int yylen = 0;
    int yystate = 0;
    YYStack yystack = new YYStack ();
    int label = YYNEWSTATE;



    /* Semantic value of the lookahead.  */
    Object yylval = null;



    yyerrstatus_ = 0;
    yynerrs = 0;

    /* Initialize the stack.  */
    yystack.push (yystate, yylval);



    for (;;)
      switch (label)
      {
        /* New state.  Unlike in the C/C++ skeletons, the state is already
           pushed when we come here.  */
      case YYNEWSTATE:

        /* Accept?  */
        if (yystate == YYFINAL_)
          return true;

        /* Take a decision.  First try without lookahead.  */
        yyn = yypact_[yystate];
        if (yyPactValueIsDefault (yyn))
          {
            label = YYDEFAULT;
            break;
          }

        /* Read a lookahead token.  */
        if (yychar == YYEMPTY_)
          {

            yychar = yylexer.yylex ();
            yylval = yylexer.getLVal();

          }

        /* Convert token to internal form.  */
        yytoken = yytranslate_ (yychar);

        if (yytoken == SymbolKind.S_YYerror)
          {
            // The scanner already issued an error message, process directly
            // to error recovery.  But do not keep the error token as
            // lookahead, it is too special and may lead us to an endless
            // loop in error recovery. */
            yychar = Lexer.YYUNDEF;
            yytoken = SymbolKind.S_YYUNDEF;
            label = YYERRLAB1;
          }
        else
          {
            /* If the proper action on seeing token YYTOKEN is to reduce or to
               detect an error, take that action.  */
            yyn += yytoken.getCode();
            if (yyn < 0 || YYLAST_ < yyn || yycheck_[yyn] != yytoken.getCode()) {
              label = YYDEFAULT;
            }

            /* <= 0 means reduce or error.  */
            else if ((yyn = yytable_[yyn]) <= 0)
              {
                if (yyTableValueIsError(yyn)) {
                  label = YYERRLAB;
                } else {
                  yyn = -yyn;
                  label = YYREDUCE;
                }
              }

            else
              {
                /* Shift the lookahead token.  */
                /* Discard the token being shifted.  */
                yychar = YYEMPTY_;

                /* Count tokens shifted since error; after three, turn off error
                   status.  */
                if (yyerrstatus_ > 0)
                  --yyerrstatus_;

                yystate = yyn;
                yystack.push(yystate, yylval);
                label = YYNEWSTATE;
              }
          }
        break;

      /*-----------------------------------------------------------.
      | yydefault -- do the default action for the current state.  |
      `-----------------------------------------------------------*/
      case YYDEFAULT:
        yyn = yydefact_[yystate];
        if (yyn == 0)
          label = YYERRLAB;
        else
          label = YYREDUCE;
        break;

      /*-----------------------------.
      | yyreduce -- Do a reduction.  |
      `-----------------------------*/
      case YYREDUCE:
        yylen = yyr2_[yyn];
        label = yyaction(yyn, yystack, yylen);
        yystate = yystack.stateAt(0);
        break;

      /*------------------------------------.
      | yyerrlab -- here on detecting error |
      `------------------------------------*/
      case YYERRLAB:
        /* If not already recovering from an error, report this error.  */
        if (yyerrstatus_ == 0)
          {
            ++yynerrs;
            if (yychar == YYEMPTY_)
              yytoken = null;
            yyreportSyntaxError(new Context(this, yystack, yytoken));
          }

        if (yyerrstatus_ == 3)
          {
            /* If just tried and failed to reuse lookahead token after an
               error, discard it.  */

            if (yychar <= Lexer.YYEOF)
              {
                /* Return failure if at end of input.  */
                if (yychar == Lexer.YYEOF)
                  return false;
              }
            else
              yychar = YYEMPTY_;
          }

        /* Else will try to reuse lookahead token after shifting the error
           token.  */
        label = YYERRLAB1;
        break;

      /*-------------------------------------------------.
      | errorlab -- error raised explicitly by YYERROR.  |
      `-------------------------------------------------*/
      case YYERROR:
        /* Do not reclaim the symbols of the rule which action triggered
           this YYERROR.  */
        yystack.pop (yylen);
        yylen = 0;
        yystate = yystack.stateAt(0);
        label = YYERRLAB1;
        break;

      /*-------------------------------------------------------------.
      | yyerrlab1 -- common code for both syntax error and YYERROR.  |
      `-------------------------------------------------------------*/
      case YYERRLAB1:
        yyerrstatus_ = 3;       /* Each real token shifted decrements this.  */

        // Pop stack until we find a state that shifts the error token.
        for (;;)
          {
            yyn = yypact_[yystate];
            if (!yyPactValueIsDefault (yyn))
              {
                yyn += SymbolKind.S_YYerror.getCode();
                if (0 <= yyn && yyn <= YYLAST_
                    && yycheck_[yyn] == SymbolKind.S_YYerror.getCode())
                  {
                    yyn = yytable_[yyn];
                    if (0 < yyn)
                      break;
                  }
              }

            /* Pop the current state because it cannot handle the
             * error token.  */
            if (yystack.height == 0)
              return false;


            yystack.pop ();
            yystate = yystack.stateAt(0);
          }

        if (label == YYABORT)
          /* Leave the switch.  */
          break;



        /* Shift the error token.  */

        yystate = yyn;
        yystack.push (yyn, yylval);
        label = YYNEWSTATE;
        break;

        /* Accept.  */
      case YYACCEPT:
        return true;

        /* Abort.  */
      case YYABORT:
        return false;
      }
}




  /**
   * Information needed to get the list of expected tokens and to forge
   * a syntax error diagnostic.
   */
  public static final class Context {
    Context(yytask_en_Parser parser, YYStack stack, SymbolKind token) {
      yyparser = parser;
      yystack = stack;
      yytoken = token;
    }

    private yytask_en_Parser yyparser;
    private YYStack yystack;


    /**
     * The symbol kind of the lookahead token.
     */
    public final SymbolKind getToken() {
      return yytoken;
    }

    private SymbolKind yytoken;
    static final int NTOKENS = yytask_en_Parser.YYNTOKENS_;

    /**
     * Put in YYARG at most YYARGN of the expected tokens given the
     * current YYCTX, and return the number of tokens stored in YYARG.  If
     * YYARG is null, return the number of expected tokens (guaranteed to
     * be less than YYNTOKENS).
     */
    int getExpectedTokens(SymbolKind yyarg[], int yyargn) {
      return getExpectedTokens (yyarg, 0, yyargn);
    }

    int getExpectedTokens(SymbolKind yyarg[], int yyoffset, int yyargn) {
      int yycount = yyoffset;
      int yyn = yypact_[this.yystack.stateAt(0)];
      if (!yyPactValueIsDefault(yyn))
        {
          /* Start YYX at -YYN if negative to avoid negative
             indexes in YYCHECK.  In other words, skip the first
             -YYN actions for this state because they are default
             actions.  */
          int yyxbegin = yyn < 0 ? -yyn : 0;
          /* Stay within bounds of both yycheck and yytname.  */
          int yychecklim = YYLAST_ - yyn + 1;
          int yyxend = yychecklim < NTOKENS ? yychecklim : NTOKENS;
          for (int yyx = yyxbegin; yyx < yyxend; ++yyx)
            if (yycheck_[yyx + yyn] == yyx && yyx != SymbolKind.S_YYerror.getCode()
                && !yyTableValueIsError(yytable_[yyx + yyn]))
              {
                if (yyarg == null)
                  yycount += 1;
                else if (yycount == yyargn)
                  return 0; // FIXME: this is incorrect.
                else
                  yyarg[yycount++] = SymbolKind.get(yyx);
              }
        }
      if (yyarg != null && yycount == yyoffset && yyoffset < yyargn)
        yyarg[yycount] = null;
      return yycount - yyoffset;
    }
  }





  /**
   * Build and emit a "syntax error" message in a user-defined way.
   *
   * @param ctx  The context of the error.
   */
  private void yyreportSyntaxError(Context yyctx) {
      yyerror("syntax error");
  }

  /**
   * Whether the given <code>yypact_</code> value indicates a defaulted state.
   * @param yyvalue   the value to check
   */
  private static boolean yyPactValueIsDefault(int yyvalue) {
    return yyvalue == yypact_ninf_;
  }

  /**
   * Whether the given <code>yytable_</code>
   * value indicates a syntax error.
   * @param yyvalue the value to check
   */
  private static boolean yyTableValueIsError(int yyvalue) {
    return yyvalue == yytable_ninf_;
  }

  private static final byte yypact_ninf_ = -4;
  private static final byte yytable_ninf_ = -1;

/* YYPACT[STATE-NUM] -- Index in YYTABLE of the portion describing
   STATE-NUM.  */
  private static final byte[] yypact_ = yypact_init();
  private static final byte[] yypact_init()
  {
    return new byte[]
    {
      -4,     0,    -4,    -4,    -4,    -4,    -4,    -4,    14,    -4,
      -4,    -4,    21,    -4,    -4,    -4,    -4,    -4,    -4,    -4,
      -4,    -4,    -4,    -4,    22,    -3,    -3,    19,    -4,    22,
      -4,    -4,    -4,    -4,    -4,    -4
    };
  }

/* YYDEFACT[STATE-NUM] -- Default reduction number in state STATE-NUM.
   Performed when YYTABLE does not specify something else to do.  Zero
   means the default is an error.  */
  private static final byte[] yydefact_ = yydefact_init();
  private static final byte[] yydefact_init()
  {
    return new byte[]
    {
       2,     0,     1,    22,    10,    11,    18,    13,     6,    30,
      34,    35,    14,    24,    28,    29,    25,    26,    31,    32,
      33,    27,    19,     3,     4,    15,    16,    17,     7,     5,
      23,    20,    21,     8,     9,    12
    };
  }

/* YYPGOTO[NTERM-NUM].  */
  private static final byte[] yypgoto_ = yypgoto_init();
  private static final byte[] yypgoto_init()
  {
    return new byte[]
    {
      -4,    -4,    -4,     1,    16,    -4,    -4,    -4
    };
  }

/* YYDEFGOTO[NTERM-NUM].  */
  private static final byte[] yydefgoto_ = yydefgoto_init();
  private static final byte[] yydefgoto_init()
  {
    return new byte[]
    {
       0,     1,    23,    33,    24,    25,    26,    27
    };
  }

/* YYTABLE[YYPACT[STATE-NUM]] -- What to do in state STATE-NUM.  If
   positive, shift that token.  If negative, reduce the rule whose
   number is the opposite.  If YYTABLE_NINF, syntax error.  */
  private static final byte[] yytable_ = yytable_init();
  private static final byte[] yytable_init()
  {
    return new byte[]
    {
       2,    31,    32,     3,     4,     5,     6,     7,     8,     9,
      10,    11,    12,    13,    14,    15,    16,    17,    18,    19,
      20,    21,    22,    28,     3,    30,    35,    34,    29
    };
  }

private static final byte[] yycheck_ = yycheck_init();
  private static final byte[] yycheck_init()
  {
    return new byte[]
    {
       0,     4,     5,     3,     4,     5,     6,     7,     8,     9,
      10,    11,    12,    13,    14,    15,    16,    17,    18,    19,
      20,    21,    22,     9,     3,     3,     7,    26,    12
    };
  }

/* YYSTOS[STATE-NUM] -- The symbol kind of the accessing symbol of
   state STATE-NUM.  */
  private static final byte[] yystos_ = yystos_init();
  private static final byte[] yystos_init()
  {
    return new byte[]
    {
       0,    24,     0,     3,     4,     5,     6,     7,     8,     9,
      10,    11,    12,    13,    14,    15,    16,    17,    18,    19,
      20,    21,    22,    25,    27,    28,    29,    30,     9,    27,
       3,     4,     5,    26,    26,     7
    };
  }

/* YYR1[RULE-NUM] -- Symbol kind of the left-hand side of rule RULE-NUM.  */
  private static final byte[] yyr1_ = yyr1_init();
  private static final byte[] yyr1_init()
  {
    return new byte[]
    {
       0,    23,    24,    24,    25,    25,    25,    25,    25,    25,
      25,    25,    25,    25,    25,    25,    25,    25,    25,    25,
      26,    26,    27,    27,    28,    28,    28,    29,    29,    29,
      29,    29,    29,    29,    30,    30
    };
  }

/* YYR2[RULE-NUM] -- Number of symbols on the right-hand side of rule RULE-NUM.  */
  private static final byte[] yyr2_ = yyr2_init();
  private static final byte[] yyr2_init()
  {
    return new byte[]
    {
       0,     2,     0,     2,     1,     2,     1,     2,     2,     2,
       1,     1,     2,     1,     1,     1,     1,     1,     1,     1,
       1,     1,     1,     2,     1,     1,     1,     1,     1,     1,
       1,     1,     1,     1,     1,     1
    };
  }




  /* YYTRANSLATE_(TOKEN-NUM) -- Symbol number corresponding to TOKEN-NUM
     as returned by yylex, with out-of-bounds checking.  */
  private static final SymbolKind yytranslate_(int t)
  {
    // Last valid token kind.
    int code_max = 278;
    if (t <= 0)
      return SymbolKind.S_YYEOF;
    else if (t <= code_max)
      return SymbolKind.get(yytranslate_table_[t]);
    else
      return SymbolKind.S_YYUNDEF;
  }
  private static final byte[] yytranslate_table_ = yytranslate_table_init();
  private static final byte[] yytranslate_table_init()
  {
    return new byte[]
    {
       0,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     2,     2,     2,     2,
       2,     2,     2,     2,     2,     2,     1,     2,     3,     4,
       5,     6,     7,     8,     9,    10,    11,    12,    13,    14,
      15,    16,    17,    18,    19,    20,    21,    22,     2
    };
  }


  private static final int YYLAST_ = 28;
  private static final int YYEMPTY_ = -2;
  private static final int YYFINAL_ = 2;
  private static final int YYNTOKENS_ = 23;

/* Unqualified %code blocks.  */
/* "NLTaskGrammar_en.y":18  */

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

/* "yytask_en_Parser.java":1145  */

}
/* "NLTaskGrammar_en.y":94  */

