/*
 * Declares an empty package-private class with no members or behaviour.
 */
package nl.cyrofen.procinfo;

class ProcessInfoClosure
{
}
