/*
 * Steps an integer mode up or down according to how far a threshold lies from a current value,
 * measured in powers of a ratio, then clamps the result to the range 0 to iMax.
 */
package com.gardaza.shared;

public class UtilsMainViews
{
    public static int adjustMode(int iMode, int iMax, float fCurrentValue, float fThreashold, float fRatio)
    {
        int iResult = 0;

        float[] afTemp = new float[iMax];
        float fRatioTemp = 1.0f;

        for (int i = 0; i < iMax; i++)
        {
            fRatioTemp *= fRatio;
            afTemp[i] = fRatioTemp;
        }

        // Checks the largest step first, so the biggest jump that applies wins: with ratio 2, iMax
        // 3, current 1 and threshold 5, the loop tests 8 and then 4, and adds 2.
        for (int i = iMax - 1; i >= 0; i--)
        {
            if (fThreashold > (fCurrentValue * afTemp[i]))
            {
                iMode += (i + 1);
                break;
            }

            if (fThreashold < (fCurrentValue / afTemp[i]))
            {
                iMode -= (i + 1);
                break;
            }
        }

        iResult = iMode;
        if (iResult < 0)
        {
            iResult = 0;
        }
        if (iResult > iMax)
        {
            iResult = iMax;
        }

        return iResult;
    }
}
