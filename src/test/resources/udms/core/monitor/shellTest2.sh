#!/bin/sh
echo hello
echo world
