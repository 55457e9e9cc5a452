/*
 * Linear SVM read from a text file: LoadModel fills the support vectors, their weights, labels and
 * bias, and Eval scores a feature vector against them and returns the sign. LoadModel must run
 * before Eval; until then the dimension is 0 and Eval reports a mismatch and returns 0. A short or
 * malformed file keeps the support vectors read before the problem.
 */
package com.pelsavio.parentalcontrol.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
* A simple SVM classifier
**/
class CSvmModel {
       private ArrayList<double[]> m_vectors = new ArrayList<double[]>();   //SV=m_vectors[nsv][m_vectorSize]
       private double[] m_alpha;    //Lagrange
       private int[] m_targets; //+-1
       /**
        * LoadModel may lower this to the number of vectors actually read; m_alpha and m_targets
        * keep their header size, and Eval uses only the first m_nsv entries.
        */
       private int m_nsv;//number of SV
       private double m_bias;
	   private int m_vectorSize;
       public CSvmModel(){
    	   
       }
       private double DotProduct(double[] vector1, double[] vector2, int dim){
    	    double res = 0;
            for (int i = 0; i < dim; ++i){
                    res += vector1[i]*vector2[i];
            }
            return res;
       }

       public int GetDimension(){
    	   return m_vectorSize;
       }

       /**
        * Computes the sum of alpha_i*target_i*<sv_i,x> plus the bias, building the products in H.
        * Returns 1 when the result is positive and -1 when it is zero or negative. Returns 0
        * without scoring when dim differs from the model's dimension. For example, one vector
        * (1,2) with alpha 0.5, target -1 and bias 1 gives, for x=(1,1), 0.5*(-1)*3+1 = -0.5, so
        * -1.
        */
       public int Eval(double[] vector, int dim){
            int res = 0;
            if (dim != m_vectorSize)
            {
                    Log.d("motion", "Dimension not match! model=" + m_vectorSize + ", test vector=" + dim);
            }
            else
            {
            	// H(x)>0; res = +1
            	double H[] = new double[m_nsv];
                for (int i = 0; i < m_nsv; ++i){
                	// classify data to +-1, and calculate their dot product
                	H[i] = DotProduct(m_vectors.get(i), vector, m_vectorSize)*m_targets[i];
                }
                
                // so H(x) = sigma(ai*yi*<xi,x>)+b
                double fx = DotProduct(H, m_alpha, m_nsv) + m_bias;
                res = (fx) > 0 ? 1 : -1;
                
                // since we use linear kernel, so H(x) = <w,x>+b
                
            }
            return res;
    }
    
      /**
       * The header line is comma-separated: dimension, support-vector count, bias. Each following
       * line is tab-separated: alpha, target, then dimension values; fields beyond dimension+2 are
       * ignored. Returns the number of vectors kept. If the file cannot be opened, the IOException
       * is logged and the existing count is returned, 0 for a new model.
       */
      public int LoadModel(String model_file)
      {
    	  Log.v("motion", "for loadModel test");
          try {
        	  FileReader fr = new FileReader(model_file);
              BufferedReader bufReader= new BufferedReader(fr);
              String data;
              data = bufReader.readLine();//throws IOException
              Scanner s = new Scanner(data);
              s.useDelimiter("\\,");
              m_vectorSize = s.nextInt();
              m_nsv = s.nextInt();
              m_bias = s.nextDouble();
              m_targets = new int[m_nsv];
              m_alpha = new double[m_nsv];
              // Cleared so that loading again does not append to vectors from an earlier load.
              m_vectors.clear();
              for (int i = 0; i < m_nsv; ++i){
                      data = bufReader.readLine();
                      if(data == null)
                      {
                            //use the vectors read so far
                            Log.v("motion", "no enough support vector in model file.");
                            m_nsv = i;
                            break;
                      }
                      else{
                            s = new Scanner(data);
                            s.useDelimiter("\\\t");
                            int count = 0;
                            double[] aVector = new double[m_vectorSize];
                            while (s.hasNext() && count < (m_vectorSize + 2)){
                                String next = s.next();
                                if( count == 0)
                                    m_alpha[i] = Double.parseDouble(next);
                                else if (count == 1)
                                    m_targets[i] = Integer.parseInt(next);
                                else
                                    aVector[count - 2] = Double.parseDouble(next);
                                ++count;
                            }
                            // A line with too few fields, such as 60 of the 68 needed for
                            // dimension 66, ends loading there and keeps the lines before it.
                            if(count != (m_vectorSize + 2)){
                                Log.v("motion", "error reading vectors from model file, vector line " + i +
                                                            ". Expected dimension="+m_vectorSize + ", actual counted=" + count);
                                m_nsv = i;
                                break;
                            }
                            m_vectors.add(aVector);
                      }
              }
              bufReader.close();
          } catch (IOException e) {
              Log.v("motion", e.getMessage());
          }
          Log.v("motion", "for loadModel test finished");
          return m_nsv;
      }
    
}
