package fate.of.culator;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    //Fonts for buttons and operands
    public static Typeface fontButtons;
    public static Typeface fontOperand;

    //TextView to show user input and result
    TextView input;
    TextView output;

    //Engine to use calculations in String
    ScriptEngine scriptEngine;

    //Parenthesis
    private int openParenthesis;

    //Save if a dot is used int the current number
    private boolean dotUsed;

    //Local saved last expression to reuse it
    private String lastExpression;

    //Save of the equal key is clicked
    private boolean equalClicked;

    //Kinds of characters
    private final static int EXCEPTION = 0;
    //"1"
    private final static int IS_NUMBER = 1;
    //"x" or "/" for examples
    private final static int IS_OPERAND = 2;
    //"("
    private final static int IS_OPEN_PARENTHESIS = 3;
    //")"
    private final static int IS_CLOSE_PARENTHESIS = 4;
    //"."
    private final static int IS_DOT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getEngineByName returns null when no engine with this name is registered. Every "=" then
        // fails inside calculate's try and shows the format toast.
        scriptEngine = new ScriptEngineManager().getEngineByName("rhino");

        Resources res = getResources();
        // Both font files are read from the app's assets, and createFromAsset fails if either is
        // missing.
        fontButtons = Typeface.createFromAsset(res.getAssets(), "Robert.ttf");
        fontOperand = Typeface.createFromAsset(res.getAssets(), "FantaisieArtistique.ttf");

        dotUsed = false;
        equalClicked = false;
        lastExpression = "";
        openParenthesis = 0;

        //Buttons
        //1
        TextView tv1;
        tv1 = findViewById(R.id.b1);
        tv1.setTypeface(fontButtons);
        findViewById(R.id.b1).setOnClickListener(this);
        //2
        TextView tv2;
        tv2 = findViewById(R.id.b2);
        tv2.setTypeface(fontButtons);
        findViewById(R.id.b2).setOnClickListener(this);
        //3
        TextView tv3;
        tv3 = findViewById(R.id.b3);
        tv3.setTypeface(fontButtons);
        findViewById(R.id.b3).setOnClickListener(this);
        //4
        TextView tv4;
        tv4 = findViewById(R.id.b4);
        tv4.setTypeface(fontButtons);
        findViewById(R.id.b4).setOnClickListener(this);
        //5
        TextView tv5;
        tv5 = findViewById(R.id.b5);
        tv5.setTypeface(fontButtons);
        findViewById(R.id.b5).setOnClickListener(this);
        //6
        TextView tv6;
        tv6 = findViewById(R.id.b6);
        tv6.setTypeface(fontButtons);
        findViewById(R.id.b6).setOnClickListener(this);
        //7
        TextView tv7;
        tv7 = findViewById(R.id.b7);
        tv7.setTypeface(fontButtons);
        findViewById(R.id.b7).setOnClickListener(this);
        //8
        TextView tv8;
        tv8 = findViewById(R.id.b8);
        tv8.setTypeface(fontButtons);
        findViewById(R.id.b8).setOnClickListener(this);
        //9
        TextView tv9;
        tv9 = findViewById(R.id.b9);
        tv9.setTypeface(fontButtons);
        findViewById(R.id.b9).setOnClickListener(this);
        //0
        TextView tv0;
        tv0 = findViewById(R.id.b0);
        tv0.setTypeface(fontButtons);
        findViewById(R.id.b0).setOnClickListener(this);
        //Clear
        TextView tvClear;
        tvClear = findViewById(R.id.bclear);
        tvClear.setTypeface(fontOperand);
        findViewById(R.id.bclear).setOnClickListener(this);
        //Comma
        TextView tvComma;
        tvComma = findViewById(R.id.bcomma);
        tvComma.setTypeface(fontOperand);
        findViewById(R.id.bcomma).setOnClickListener(this);
        //Division
        TextView tvDiv;
        tvDiv = findViewById(R.id.bdivi);
        tvDiv.setTypeface(fontOperand);
        findViewById(R.id.bdivi).setOnClickListener(this);
        //Equal
        TextView tvEqual;
        tvEqual = findViewById(R.id.bequal);
        tvEqual.setTypeface(fontOperand);
        findViewById(R.id.bequal).setOnClickListener(this);
        //Minus
        TextView tvMinus;
        tvMinus = findViewById(R.id.bminus);
        tvMinus.setTypeface(fontOperand);
        findViewById(R.id.bminus).setOnClickListener(this);
        //Multiplication
        TextView tvMult;
        tvMult = findViewById(R.id.bmulti);
        tvMult.setTypeface(fontOperand);
        findViewById(R.id.bmulti).setOnClickListener(this);
        //Parenthesis
        TextView tvPara;
        tvPara = findViewById(R.id.bpara);
        tvPara.setTypeface(fontOperand);
        findViewById(R.id.bpara).setOnClickListener(this);
        //Plus
        TextView tvPlus;
        tvPlus = findViewById(R.id.bplus);
        tvPlus.setTypeface(fontOperand);
        findViewById(R.id.bplus).setOnClickListener(this);
        //Plus or minus
        TextView tvPlusMinus;
        tvPlusMinus = findViewById(R.id.bplusminus);
        tvPlusMinus.setTypeface(fontOperand);
        findViewById(R.id.bplusminus).setOnClickListener(this);

        //TextView to show either the current input and the result
        //Input
        input = findViewById(R.id.input);
        input.setTypeface(fontButtons);
        input.setText("");
        //Output
        output = findViewById(R.id.output);
        output.setTypeface(fontButtons);
        output.setText("");

        //Restore current input after a screen rotation
        if (savedInstanceState != null) {
            input.setText(savedInstanceState.getString("input"));
            output.setText(savedInstanceState.getString("output"));
            equalClicked = savedInstanceState.getBoolean("equal");
            openParenthesis = savedInstanceState.getInt("parenthesis");
            dotUsed = savedInstanceState.getBoolean("dot");
            lastExpression = savedInstanceState.getString("last");
            // exceedLength resizes the restored text.
            exceedLength();
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.b1) {
            // equalClicked is cleared only when the key changed the input, so a refused key keeps
            // the result ready for the next "=".
            if (addNumber("1")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b2) {
            if (addNumber("2")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b3) {
            if (addNumber("3")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b4) {
            if (addNumber("4")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b5) {
            if (addNumber("5")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b6) {
            if (addNumber("6")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b7) {
            if (addNumber("7")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b8) {
            if (addNumber("8")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b9) {
            if (addNumber("9")) {
                equalClicked = false;
            }
        } else if (v.getId() == R.id.b0) {
            if (addNumber("0")) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bclear) {
            // lastExpression is left as it is. Because equalClicked is now false, it is not
            // reused.
            input.setText("");
            output.setText("");
            openParenthesis = 0;
            dotUsed = false;
            equalClicked = false;

        } else if (v.getId() == R.id.bcomma) {
            if (addDot()) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bdivi) {
            if (addOperand("/")) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bequal) {
            // "=" does nothing on an empty input. The text passed in is used only when no result
            // is shown.
            if (input.getText().toString() != null && !input.getText().toString().equals("")) {
                calculate(input.getText().toString());
            }

        } else if (v.getId() == R.id.bminus) {
            if (addOperand("-")) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bmulti) {
            if (addOperand("x")) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bpara) {
            if (addParenthesis()) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bplus) {
            if (addOperand("+")) {
                equalClicked = false;
            }

        } else if (v.getId() == R.id.bplusminus) {
            addPlusMinus();
        }

        // Runs after every key, so the text size follows the new length.
        exceedLength();

    }

    //Add a dot and is able to use a dot in stored number
    //Return true if it appended
    private boolean addDot() {
        // dotUsed means the number being typed already holds a dot. Operands, parentheses and
        // Clear reset it.
        boolean returnValue = true;
        //If is calculated before
        if (equalClicked && !output.getText().toString().contains(".")) {
            input.setText(output.getText() + ".");
            output.setText("");
            dotUsed = true;
            //If screen is empty
        } else if (input.getText().length() == 0 || equalClicked) {
            input.setText("0.");
            output.setText("");
            dotUsed = true;
            //If a dot was not used in the current number
        } else if (!dotUsed) {
            //Check if the last character is an operand
            if (defineLastCharacter("" + input.getText().charAt(input.getText().length() - 1)) == IS_OPERAND) {
                input.setText(input.getText() + "0.");
                dotUsed = true;
                //Check if the last character is a number
            } else if (defineLastCharacter("" + input.getText().charAt(input.getText().length() - 1)) == IS_NUMBER) {
                input.setText(input.getText() + ".");
                dotUsed = true;
                //It has not been Successfull
            } else {
                returnValue = false;
            }
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    //Handle clicked numbers
    //Return true if it appended
    private boolean addNumber(String c) {
        boolean returnValue = true;
        //Check maximum digits
        if (lengthNumber(input.getText().toString()) >= 15) {
            Toast.makeText(getApplicationContext(), getString(R.string.checkNumber), Toast.LENGTH_SHORT).show();
            returnValue = false;
            //It is not used before or it was calculated before
        } else if (input.getText().length() == 0 || equalClicked) {
            input.setText(c);
            output.setText("");
            dotUsed = false;
            //Is used before
        } else {
            int lengthScreen = input.getText().length();
            //Check last character on the screen
            String lastChar = "" + input.getText().charAt(lengthScreen - 1);
            //Convert last character on the screen to a number definition
            int kindOfLastChar = defineLastCharacter(lastChar);

            //For the first 0
            if (lengthScreen == 1 && kindOfLastChar == IS_NUMBER && lastChar.equals("0")) {
                input.setText(c);
            //Last character was "("
            } else if (kindOfLastChar == IS_OPEN_PARENTHESIS) {
                input.setText(input.getText() + c);
            //Last character was ")" or "%"
            } else if (kindOfLastChar == IS_CLOSE_PARENTHESIS || lastChar.equals("%")) {
                // A digit right after ")" or "%" gets an implied multiplication: "(2+3)" then "4"
                // becomes "(2+3)x4".
                input.setText(input.getText() + "x" + c);
            //Last character was an operand, a number or a dot
            } else if (kindOfLastChar == IS_OPERAND || kindOfLastChar == IS_NUMBER || kindOfLastChar == IS_DOT) {
                input.setText(input.getText() + c);
            } else {
                returnValue = false;
            }
        }

        return returnValue;
    }

    //Add all operands apart from "." and use of recent result
    //Return true if it appended
    private boolean addOperand(String s){
        boolean returnValue = true;
        int lengthScreen = input.getText().length();

        //If there is input and no result is shown
        if (lengthScreen > 0 && !equalClicked) {
            //Check last character before any operand
            String lastChar = "" + input.getText().charAt(lengthScreen - 1);
            //Kind of the last character
            int kindOfLastChar = defineLastCharacter(lastChar);

            // This is the same set defineLastCharacter treats as operands, and a second operator
            // in a row is refused. "(" is not in it, so "(-" is accepted.
            if (lastChar.equals("+") || lastChar.equals("-") || lastChar.equals("x") || lastChar.equals("÷") || lastChar.equals("/") || lastChar.equals("%")){
                //Two operands in a row
                Toast.makeText(getApplicationContext(), getString(R.string.checkFormat), Toast.LENGTH_LONG).show();
                returnValue = false;
            } else if (s.equals("%")) {
                //Percent only after a number
                if (kindOfLastChar == IS_NUMBER) {
                    input.setText(input.getText() + s);
                    dotUsed = false;
                    equalClicked = false;
                    lastExpression="";
                } else {
                    returnValue = false;
                }
            } else {
                //Normal operand and is appended
                input.setText(input.getText() + s);
                dotUsed = false;
                equalClicked = false;
                lastExpression="";
            }
            //A result is shown
        } else if (equalClicked) {
            //Continue with the last result
            input.setText(output.getText() + s);
            // The result moves into the input with the operator, so "5" and "+" give "5+".
            output.setText("");
            dotUsed = false;
            equalClicked = false;
            lastExpression="";

        } else {
            //The screen is empty
            Toast.makeText(getApplicationContext(), getText(R.string.checkFormatOperand), Toast.LENGTH_LONG).show();
            // An operator cannot start an expression. A leading minus comes only from the +/- key.
            returnValue = false;
        }

        return returnValue;
    }

    //Add parenthesis to the calculation with different test
    //Return true if it appended
    private boolean addParenthesis(){
        // openParenthesis counts "(" not yet closed, and one key both opens and closes groups.
        boolean returnValue = true;
        int lengthScreen = input.getText().length();

        // After a result the group multiplies it, so "5" becomes "5x(". onClick clears
        // equalClicked when this returns true.
        if (equalClicked) {
            //If it was calculated before then use the last result
            input.setText(output.getText() + "x(");
            output.setText("");
            dotUsed = false;
            openParenthesis++;
        } else if (lengthScreen == 0){
            //If it is empty
            input.setText("(");
            dotUsed = false;
            openParenthesis++;
        } else if (openParenthesis > 0 && lengthScreen > 0) {

            //Check the last character for the correct change of parenthesis
            int kindOfLastChar = defineLastCharacter("" + input.getText().charAt(lengthScreen - 1));

            // With a group open, the key closes after a digit or ")" and opens another after an
            // operand or "(". After "." it does nothing.
            if (kindOfLastChar == IS_NUMBER || kindOfLastChar == IS_CLOSE_PARENTHESIS) {
                input.setText(input.getText() + ")");
                openParenthesis--;
                dotUsed = false;
            } else if (kindOfLastChar == IS_OPERAND || kindOfLastChar == IS_OPEN_PARENTHESIS) {
                input.setText(input.getText() + "(");
                openParenthesis++;
                dotUsed = false;
            } else {
                returnValue = false;
            }
        } else if (openParenthesis == 0 && lengthScreen > 0) {
            //If last character is an operand or non has been opened
            if (defineLastCharacter("" + input.getText().charAt(lengthScreen - 1)) == IS_OPERAND) {
                input.setText(input.getText() + "(");
                dotUsed = false;
                openParenthesis++;
            } else {
                // With nothing open and no operand before it, the group is multiplied in: "2"
                // becomes "2x(".
                input.setText(input.getText() + "x(");
                dotUsed = false;
                openParenthesis++;
            }
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    //Add "+/-" to the number before
    private void addPlusMinus() {
        // A shown result is moved back into the input first, so +/- negates that result.
        if (equalClicked) {
            input.setText(output.getText());
            dotUsed = output.getText().toString().contains(".");
            output.setText("");
            equalClicked = false;
        }

        // The sign toggles on the whole expression, not on the last number: "3+4" becomes "-3+4"
        // and "-5" becomes "5".
        if (input.getText().length() > 0 && input.getText().charAt(0) == '-') {
            //If the first character is the "-" then remove the character
            input.setText(input.getText().toString().substring(1));
        } else {
            //Apply a "-" before the whole expression
            input.setText("-" + input.getText());
        }
    }

    //Calculate the resulting of the giving String
    private void calculate(String inputText){
        String result;

        try {
            String expression;
            //Get the result
            if (equalClicked) {
                //Repeat the last expression on the last result
                input.setText(output.getText() + lastExpression);
                expression = output.getText() + lastExpression;
                saveLastExpression(expression);
            } else {
                // lastExpression is taken from the text before evaluation, so it is replaced even
                // when evaluation then fails.
                saveLastExpression(inputText);
                expression = inputText;
            }

            // Display symbols become script syntax before eval: "%" becomes "/100", "x" becomes
            // "*", and any non-ASCII character such as "÷" becomes "/". Example: "50%x4" is
            // evaluated as "50/100*4", giving 2.
            result = scriptEngine.eval(expression.replaceAll("%", "/100").replaceAll("x", "*").replaceAll("[^\\x00-\\x7F]", "/")).toString();
            // Rounds half up to 8 decimals and gives a plain string that always holds a dot: 2/3
            // gives "0.66666667" and 6/2 gives "3.00000000". A division by zero ("Infinity",
            // "-Infinity" or "NaN") is left for the check below; any other result BigDecimal
            // cannot parse throws here and ends in the format toast below.
            if (!result.matches("-?Infinity|NaN")) {
                result = new BigDecimal(result).setScale(8, BigDecimal.ROUND_HALF_UP).toPlainString();
                // Set only after a successful evaluation. On failure or a division by zero the
                // output and equalClicked stay as they were, so the previous result stays usable.
                equalClicked = true;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getText(R.string.checkFormat), Toast.LENGTH_SHORT).show();
            return;
        }

        if (result.matches("-?Infinity|NaN")) {
            Toast.makeText(getApplicationContext(), getText(R.string.checkInfinity), Toast.LENGTH_SHORT).show();
            input.setText(inputText);
        } else if (result.contains(".")) {
            //Remove trailing zeros
            while (result.endsWith("0")) {
                // Zeros are stripped only when the text has a dot, so the stripping stops at the
                // dot and the zeros of "100" are kept.
                result = result.substring(0, result.length() - 1);
            }
            //If the last character left is a dot - remove it
            if (result.endsWith(".")) {
                result = result.substring(0, result.length() - 1);
            }

            // By here trailing zeros and then a lone dot are gone: "3.00000000" shows as "3" and
            // "2.50000000" as "2.5".
            output.setText(result);
            exceedLength();
        }
    }

    //Which definition has the last character
    private int defineLastCharacter(String lastChar) {
        try {
            // Each input is one character, so only a digit parses. A lone "+" or "-" has no digits
            // and throws.
            Integer.parseInt(lastChar);
            return IS_NUMBER;
        } catch (NumberFormatException ex) {
            if (lastChar.equals("+") || lastChar.equals("-") || lastChar.equals("x") || lastChar.equals("÷") || lastChar.equals("/") || lastChar.equals("%")){
                return IS_OPERAND;
            } else if (lastChar.equals("(")) {
                return IS_OPEN_PARENTHESIS;
            } else if (lastChar.equals(")")) {
                return IS_CLOSE_PARENTHESIS;
            } else if (lastChar.equals(".")) {
                return IS_DOT;
            } else {
                return EXCEPTION;
            }
        }
    }

    //Change text size depending on text length and screen size
    private void exceedLength() {
        // R.bool.tablet picks the thresholds. Input over 25 characters on tablets or 14 on phones
        // drops from 68sp to 48sp. Output over 19 or 9 characters drops from 102sp to 68sp.
        if (getResources().getBoolean(R.bool.tablet)) {
            if(input.getText().toString().length() > 25) {
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48.0f);
            } else {
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68.0f);
            }
            if(output.getText().toString().length() > 19) {
                output.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68.0f);
            } else {
                output.setTextSize(TypedValue.COMPLEX_UNIT_SP, 102.0f);
            }
        } else {
            if(input.getText().toString().length() > 14) {
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48.0f);
            } else {
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68.0f);
            }
            if(output.getText().toString().length() > 9) {
                output.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68.0f);
            } else {
                output.setTextSize(TypedValue.COMPLEX_UNIT_SP, 102.0f);
            }
        }
    }

    //Return the count of digits at the end of the string
    private int lengthNumber(String s) {
        // Counts only the digits after the last non-digit, so a dot restarts the count: "12+345"
        // gives 3 and "1.25" gives 2.
        int pointer = s.length()-1;
        int counter = 0;

        //Count until the start or a non-digit is reached
        while (pointer >= 0 && defineLastCharacter("" + s.charAt(pointer)) == IS_NUMBER) {
            counter++;
            pointer--;
        }

        return counter;
    }

    //Save input and output view for screen rotation
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putString("input", input.getText().toString());
        savedInstanceState.putString("output", output.getText().toString());
        savedInstanceState.putBoolean("equal", equalClicked);
        savedInstanceState.putInt("parenthesis", openParenthesis);
        savedInstanceState.putBoolean("dot", dotUsed);
        savedInstanceState.putString("last", lastExpression);
        super.onSaveInstanceState(savedInstanceState);
    }

    //Save the trailing operand with its number or parenthesised group, to repeat it on the next "="
    private void saveLastExpression(String s) {

        //Last character
        String lastCharacter;
        int lengthString = s.length();
        // s must not be empty, because its last character is read before the length check.
        lastCharacter = "" + s.charAt(lengthString-1);

        // A single character, or text ending in anything but a digit or ")", leaves the previous
        // lastExpression in place.
        if (s.length() <= 1) {
            //No expression found
        //Last character is a round brace ")"
        } else if (lastCharacter.equals(")")) {
            // Walk left tracking depth. Once the matching "(" brings the depth to zero, the
            // operand just before it is prepended and the walk stops. Example: "2x(3+4)" saves
            // "x(3+4)".
            lastExpression = ")";
            //Depth of open parentheses
            int counter = 1;
            for (int i = s.length() - 2; i >= 0; i--) {
                if (counter > 0) {
                    lastCharacter = "" + s.charAt(i);
                    if (lastCharacter.equals(")"))
                        counter++;
                    else if (lastCharacter.equals("("))
                        counter--;

                    //Append the last character
                    lastExpression = lastCharacter + lastExpression;

                    //The group reaches the start, so no operand stands before it
                    if (i == 0) {
                        lastExpression = "";
                    }

                    //Operand before the parenthesised group
                } else if (defineLastCharacter("" + s.charAt(i)) == IS_OPERAND) {
                    lastExpression = s.charAt(i) + lastExpression;
                    break;
                } else {
                    //No operand before the group
                    lastExpression = "";
                }
            }
        //Last or some characters are numbers
        } else if (defineLastCharacter(lastCharacter) == IS_NUMBER) {

            // Digits and dots are collected leftward up to the first operand, which is kept:
            // "12+3.5" saves "+3.5" and "-5" saves "-5". Reaching the start without an operand
            // clears it, so "42" saves nothing.
            lastExpression = lastCharacter;

            for (int i = s.length() - 2; i >= 0; i--) {
                //Saves numbers to last expression
                lastCharacter = "" + s.charAt(i);
                //Normal number
                if (defineLastCharacter(lastCharacter) == IS_NUMBER || defineLastCharacter(lastCharacter) == IS_DOT) {
                    lastExpression = lastCharacter + lastExpression;
                    //Found the operand before the number
                } else if (defineLastCharacter(lastCharacter) == IS_OPERAND) {
                    lastExpression = lastCharacter + lastExpression;
                    break;
                }

                //No operand found until the start
                if (i == 0) {
                    lastExpression = "";
                }
            }
        }
    }
}
