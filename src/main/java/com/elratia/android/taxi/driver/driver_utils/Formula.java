/*
 * Evaluates an arithmetic string of unsigned numbers joined by +, -, * and /, with * and /
 * computed first. The inner DieDaiQi walks f one regex token at a time. eval computes each * or /
 * at once from the last number and the next token, queues + and -, then folds that queue left to
 * right. Every intermediate result goes through jisuan, which rounds to two decimals.
 */
package com.elratia.android.taxi.driver.driver_utils;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formula {
    private String f;
    public Formula(String s){
        f = s.trim();
    }

    public void setFormula(String f) {
        this.f = f.trim();
    }

    public double eval(){
        LinkedList<Double> num = new LinkedList<Double>();
        LinkedList<String> fuhao = new LinkedList<String>();

        double qian;
        double hou;
        DieDaiQi tokens = new DieDaiQi();
        // Example "2+3*4-1": num ends as [2,12,1] and fuhao as [+,-]; folding gives 2+12=14, then
        // 14-1=13.
        while(tokens.hasNext()){
            String token = tokens.next();
            if(token.matches("\\d+(.\\d+)?")){
                num.add(Double.parseDouble(token));
            }else if(token.matches("[\\+\\-]")){
                fuhao.add(token);
            }else{
                // 乘除立即与下一个数计算
                qian = num.removeLast();
                // The token after * or / must be a number, or parseDouble throws
                // NumberFormatException.
                hou = Double.parseDouble(tokens.next());
                double result = jisuan(qian, token, hou);
                num.add(result);
            }
        }
        while(fuhao.size() != 0){
            qian = num.removeFirst();
            hou = num.removeFirst();
            String fuhao_ = fuhao.removeFirst();
            double result = jisuan(qian,fuhao_,hou);
            num.addFirst(result);
        }
        // An empty formula leaves num empty, so get(0) throws IndexOutOfBoundsException.
        return num.get(0);
    }

    private double jisuan(double qian, String fuhao, double hou) {
        double result=0;
        switch(fuhao.charAt(0)){
            case '+':
                result=qian+hou;
                break;
            case '-':
                result=qian-hou;
                break;
            case '*':
                result=qian*hou;
                break;
            case '/':
                result=qian/hou;
                break;
        }
        // Rounds through the decimal string: 10/3 gives 3.33, and 1.005 gives 1.00 under
        // half-down. Dividing by zero yields Infinity, which BigDecimal.valueOf rejects.
        BigDecimal bd=BigDecimal.valueOf(result);
        bd=bd.setScale(2,BigDecimal.ROUND_HALF_DOWN);
        result=bd.doubleValue();
        return result;
    }

    public class DieDaiQi{
        private Matcher m;
        private int from;
        public  DieDaiQi(){
            // Built on each eval from f as it is at that moment. Both the constructor and setFormula
            // trim it.
            Pattern Pa=Pattern.compile("\\d+(\\.\\d+)?|[\\+/\\-\\*]");
                m = Pa.matcher(f);
        }

        public  boolean hasNext(){
            return from<f.length();
        }

        public  String next(){
            // find skips characters that start no token, such as spaces, and from moves past the
            // match.
            m.find(from);
            from = m.end();

            return m.group();
        }
    }
}
