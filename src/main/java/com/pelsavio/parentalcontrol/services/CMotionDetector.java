/*
 * Turns a stream of accelerometer readings into motion labels. Raw readings are averaged to
 * estimate gravity, and what remains is resampled onto a fixed 32-per-second grid. Each point is
 * split into a part along the gravity estimate and the rest, and the points are gathered into
 * 64-point windows. When a window fills and its vertical part carries enough energy, the inner
 * classifier turns both parts into power-spectrum features and asks an SVM loaded from a file for
 * a label. The four-argument ProcessSample takes raw readings and feeds the seven-argument one,
 * and every call returns 0 unless it completed a window that was classified.
 */
package com.pelsavio.parentalcontrol.services;

import android.util.Log;

import java.io.File;

class CMotionDetector{
    
    /**
     * Threshold on the root mean square of the vertical window: AddSample compares the mean square
     * against its square, 0.04, and quieter windows are not classified.
     */
    final static double minMeanAverage = 0.2;
    static final int SampleRate = 32;
    /**
     * 64 points, the FFT length; rfft needs a power of two, and at SampleRate this covers about
     * two seconds.
     */
    static final int FFTWindow = SampleRate * 2;
    /**
     * A gap of more than this many milliseconds between readings throws away the partial window
     * and starts a new one.
     */
    static final long maxIdleMS = 300L;
    /**
     * Timestamp of the window's first point; -1 means no window is open, either before the first
     * reading or right after a window completed.
     */
    private long m_windowLeftTimestamp;
    private int m_nextIndex;
    private double m_verticalVectorWin[] = new double[FFTWindow];
    private C3DVector m_horizontalVectorWin[] = new C3DVector[FFTWindow];
    private C3DVector m_lastVector;
    private long m_lastVectorTimestamp;
    /**
     * Time of the next grid point still to be filled.
     */
    private long m_nextTimestamp;
    private CClassifier m_model;  //SVM
    
    static final private long GWindow = 200L; //number of samples used to estimate gravity
    
    /**
     * Stays false until the first GWindow readings have been averaged; until then raw readings
     * produce no output.
     */
    private boolean GValid = false;
    private int GWinCount = 0;
    private double sum_gx = 0.0, sum_gy = 0.0, sum_gz = 0.0;
    /**
     * Current gravity estimate, replaced every GWindow readings by the mean of those readings.
     */
    private double gx = 0.0, gy = 0.0, gz = 0.0;
    
    /**
     * Holder for the two results of SplitVector.
     */
    class Splitted{
    	public C3DVector horizontal;
    	public double vertical;
    }
    

    public CMotionDetector(File modelFile){
        m_model = new CClassifier(modelFile);
        m_windowLeftTimestamp = -1;
        m_nextIndex = 0;
    }


    /**
     * vertical is the dot product of linearAcc with the three cosines taken from G, and horizontal
     * is linearAcc minus that amount along the same direction. For example, cosines (0,0,1) and
     * acceleration (1,2,3) give vertical 3 and horizontal (1,2,0).
     */
    private void SplitVector(final C3DVector linearAcc, final C3DVector G, Splitted retValue){
        double norm_vertical = linearAcc.m_x * G.GetXAxisCos() + linearAcc.m_y * G.GetYAxisCos() + linearAcc.m_z * G.GetZAxisCos();
        retValue.horizontal = new C3DVector(linearAcc.m_x - G.GetXAxisCos()*norm_vertical,
                                        linearAcc.m_y - G.GetYAxisCos()*norm_vertical,
                                        linearAcc.m_z - G.GetZAxisCos()*norm_vertical);
        
        retValue.vertical = norm_vertical;
    }
    
    /**
     * Stores one resampled point. On the 64th point it closes the window and may classify it;
     * otherwise it moves m_nextTimestamp to the next grid point. Returns the classifier's label
     * only for a full window that passes the energy check, and 0 otherwise.
     */
    private int AddSample(final C3DVector linearAcc, final C3DVector G){
        int ret = 0;
        Splitted splitted = new Splitted();
        SplitVector(linearAcc, G, splitted);
        m_verticalVectorWin[m_nextIndex] = splitted.vertical;
        m_horizontalVectorWin[m_nextIndex] = splitted.horizontal;
        
        // Grid points lie (index*1000)/32 ms after the window start, using integer division: 31,
        // 62, 93 ms and so on.
        m_nextIndex++;
        if (m_nextIndex == FFTWindow){	              
              double v_sum_squre = 0.0;
              for (int i = 0; i < FFTWindow; ++i)
            	  v_sum_squre += m_verticalVectorWin[i] * m_verticalVectorWin[i];
              // For example, a constant vertical value of 0.3 gives a mean square of 0.09, which
              // exceeds 0.04, so it is classified; 0.1 gives 0.01, so it is not.
              if (v_sum_squre / FFTWindow > minMeanAverage * minMeanAverage) 
            	  ret = m_model.Classify(m_verticalVectorWin, m_horizontalVectorWin);
              // Closing the window makes the next call start a fresh one and reset m_nextIndex, so
              // windows never overlap.
              m_windowLeftTimestamp = -1;		//reset
        }
        else
            m_nextTimestamp = m_windowLeftTimestamp + ((m_nextIndex)*1000)/SampleRate;
        
        return ret;
    }
    
    /**
     * Resamples readings that arrive at irregular times onto the fixed grid. The first reading, or
     * one after a gap over maxIdleMS, opens a window with itself as point 0. Later readings fill
     * every grid point up to their own timestamp by interpolating from the previous reading. The
     * loop stops when a window completes, so at most one label comes out of a call.
     */
    public int ProcessSample(long timestamp, double linearAcc_x, double linearAcc_y, double linearAcc_z, double G_x, double G_y, double G_z){
        int res = 0;
        C3DVector linearAcc = new C3DVector(linearAcc_x, linearAcc_y, linearAcc_z);
        C3DVector G = new C3DVector(G_x, G_y, G_z);
        if (m_windowLeftTimestamp == -1 || timestamp-m_lastVectorTimestamp > maxIdleMS ){
            //init
            m_windowLeftTimestamp = timestamp;
            m_nextIndex = 0;
            m_lastVector = linearAcc;
            m_lastVectorTimestamp = timestamp;
            res = AddSample(linearAcc, G); 
        }else{
            //interpolate
            while (timestamp >= m_nextTimestamp && m_windowLeftTimestamp != -1)//m_windowLeftTimestamp == -1 means the window is complete
            {
                // factor is how far the grid point lies between the previous and the current
                // reading; for example, previous 100 ms, current 140 ms and grid point 131 ms give
                // 31/40 = 0.775.
                double factor = (m_nextTimestamp-m_lastVectorTimestamp)/(double)(timestamp-m_lastVectorTimestamp);
                C3DVector vector = new C3DVector(m_lastVector, linearAcc, factor);
                res = AddSample(vector, G);
            }
            // Saved only after the loop, so every grid point filled in this call is interpolated
            // between the same two readings.
            m_lastVector = linearAcc;
            m_lastVectorTimestamp = timestamp;
        }
        
        return res;
    }
    
    /**
     * Entry point for raw accelerometer readings. Each reading is added to running sums, and every
     * GWindow (200) readings the gravity estimate is replaced by their mean. The reading minus the
     * estimate is then passed on, together with the estimate. The reading that completes a batch
     * already uses the new estimate; before the first batch completes, 0 is returned and the
     * resampler is not fed.
     */
    public int ProcessSample(long timestamp,
    			 double accSensorX,
    			 double accSensorY,
    			 double accSensorZ)
    {
    	int res = 0;
        sum_gx += accSensorX;
        sum_gy += accSensorY;
        sum_gz += accSensorZ;
        ++GWinCount;
        if (GWinCount >= GWindow)
        {
            gx = sum_gx / GWinCount;
            gy = sum_gy / GWinCount;
            gz = sum_gz / GWinCount;
            GValid = true;
            
            //reset
            GWinCount = 0;
            sum_gz = 0;
            sum_gy = 0;
            sum_gx = 0;
        }
        if(GValid) {
        	res = ProcessSample(timestamp,
			          accSensorX-gx,
			          accSensorY-gy,
			          accSensorZ-gz,
			          gx, gy, gz);
        }
        return res;
    }
    
    
    /**
     * Turns one window into 66 features, 33 from the vertical spectrum and 33 from the horizontal
     * spectra summed over the three axes, and evaluates them with CSvmModel.
     */
    class CClassifier{
        private CSvmModel m_model;

        public CClassifier(File file){
        	m_model =  new CSvmModel();
        	int nsv = m_model.LoadModel(file.getPath());
        	Log.v("motion", "SVM model loaded. " + nsv + " support vectors."+file.getPath());
        }

        /**
         * Element 0 is the square root of the total power over windowSize/2+1 bins. Elements
         * 1..windowSize/2 are bins 0..windowSize/2-1 divided by that total, so the top bin counts
         * only in the total. For 64 that means 33 bins summed and 32 shares.
         */
        private void FFTFeature(final double[] fftRes, double[] featureRes, int windowSize ){

            int i;
            double sum = 0;
            for(i = 0; i < windowSize/2+1; ++i){
                sum += fftRes[i];
            }
            featureRes[0] = Math.sqrt(sum);
            for(i = 0; i < windowSize/2; ++i){
                featureRes[i+1] = fftRes[i]/sum;
            }

        }


        /**
         * In-place real FFT for n a power of two. The first loop finds m = log2 n (6 for 64); then
         * come a bit-reversal swap, length-2 butterflies, and stages for longer blocks using sine
         * and cosine twiddles. power_spectrum reads bin i from x[i] and x[n-i].
         */
        private void rfft(double[] x, int n) {
            int m = 0, i, j, k, n1, n2, n4, n11, n2pow = 1;
            int i1, i2, i3, i4;
            double e, a, t1, t2, cc, ss;
       
            for(i=1; i<16; i++) {
             m = i;
             n2pow = n2pow*2;
             if(n2pow == n)
              break;
            }
       
            n1 = n-1;
            j = 0;
            for(i=0; i<n1; i++) {
         	   if(i < j) {
         		   t1 = x[j];
         		   x[j] = x[i];
         		   x[i] = t1;
         	   }
         
         	   k = n/2;
         	   while(k < (j+1)) {
         		   j = j-k;
         		   k = k/2;
         	   }
         	   j = j+k;
            }
       
            for(i=0; i<n; i=i+2) {
         	   t1 = x[i];
         	   x[i] = x[i]+x[i+1];
         	   x[i+1] = t1-x[i+1];
            }
       
            n2 = 1;
       
            for(k=2; k<=m; k++) {
         	   n4 = n2;
         	   n2 = 2*n4;
         	   n11 = 2*n2;
         	   // Angle step is 2π divided by the current block length.
         	   e = 6.28318530718/n11;
       
         	   for(i=0; i<n; i=i+n11) {
         		   t1 = x[i];
         		   x[i] = x[i]+x[i+n2];
         		   x[i+n2] = t1-x[i+n2];
         		   x[i+n2+n4] =  - x[i+n2+n4];
         		   a = e;
       
         		   for(j=1; j<=(n4-1); j++) {
         			   i1 = i+j;
         			   i2 = i-j+n2;
         			   i3 = i+j+n2;
         			   i4 = i-j+n11;
         			   cc = Math.cos(a);
         			   ss = Math.sin(a);
         			   a = a+e;
         			   t1 = x[i3]*cc+x[i4]*ss;
         			   t2 = x[i3]*ss-x[i4]*cc;
         			   x[i4] = x[i2]-t2;
         			   x[i3] = -x[i2]-t2;
         			   x[i2] = x[i1]-t1;
         			   x[i1] = x[i1]+t1;
         		   }
         	   }
            }
        }


        /**
         * Transforms x in place, then fills y[0..n/2] with each bin's squared magnitude divided by
         * n². Bins 1..n/2-1 are doubled to fold in the mirrored half, while bins 0 and n/2 are
         * not. y must hold n/2+1 values.
         */
        private void power_spectrum(final double[] x, int n, double[] y) {
            int i;
            double    xx, xy;

            rfft( x, n);
            
         
            xx = x[0] / n;

            y[0] = xx * xx;

            for (i = 1; i < n/2; i++)
            {
         	   xx = x[i] / n;

         	   xy = x[n - i] / n;

         	   /* multiply by 2 to half */
         	   y[i] = 2.0 * (xx * xx + xy * xy);
            }

            xx = x[n/2] / n;

            y[n/2] = xx * xx;
        }
        
        

        public int Classify(double[] vertical, C3DVector[] horizontal){
        	double fft_result[]= new double[FFTWindow/2+1];
        	
        	
            double featureVectorV[] = new double[FFTWindow/2+1];
            double featureVectorH[] = new double[FFTWindow/2+1];

            power_spectrum(vertical, FFTWindow, fft_result);
            FFTFeature(fft_result, featureVectorV, FFTWindow);
            //for horizontal vector, add the power spectra of all axes together
            int i;
            // Reused for each axis because power_spectrum overwrites its input.
            double fft_vector[] = new double[FFTWindow];
            double h_x_result[] = new double[FFTWindow/2+1];
            double h_y_result[] = new double[FFTWindow/2+1];
            double h_z_result[] = new double[FFTWindow/2+1];
            
            
            for(i = 0; i < FFTWindow; ++i)
            	fft_vector[i] = horizontal[i].m_x;
            power_spectrum(fft_vector, FFTWindow, h_x_result);
            for(i = 0; i < FFTWindow; ++i)
            	fft_vector[i] = horizontal[i].m_y;
            power_spectrum(fft_vector, FFTWindow, h_y_result);
            for(i = 0; i < FFTWindow; ++i)
            	fft_vector[i] = horizontal[i].m_z;
            power_spectrum(fft_vector, FFTWindow, h_z_result);
            for(i = 0; i < FFTWindow/2+1; ++i)
            	fft_result[i] = h_x_result[i]+h_y_result[i]+h_z_result[i];
            FFTFeature(fft_result, featureVectorH, FFTWindow);

            // Vertical features come first, then horizontal: 2*33 = 66 values. The model file must
            // declare dimension 66, or Eval logs a mismatch and returns 0.
            double featureVector[] = new double[2*(FFTWindow/2+1)];
            for(i = 0; i < (FFTWindow/2+1); ++i)
                    featureVector[i] = featureVectorV[i];

            for(i = 0; i < (FFTWindow/2+1); ++i)
                    featureVector[i+(FFTWindow/2+1)] = featureVectorH[i];

            // Eval returns +1 or -1, or 0 on a dimension mismatch; AddSample passes the value on
            // unchanged.
            int res = m_model.Eval(featureVector, featureVector.length);//size
            return res;
        }
    }
}
